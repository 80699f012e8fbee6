/*
 * Exercises MainTestER on the vehicles ontology: its printed timing lines, whether its four
 * existential queries agree, and reasoner results reached through the bridge. One instance, built
 * with the file and 1, is shared by the tests that need it.
 */
package org.pelvitia.whelk.owlapi

import java.io.ByteArrayOutputStream

import org.junit.Assert._
import org.junit.Test
import org.pelvitia.whelk._

object MainTestERTest {

  val file = "src/test/resources/vehicles.ofn"
  /**
   * Lazy, so it is built when a test first touches it and then reused by the others.
   */
  lazy val run = new MainTestER(Array(file, "1"))

  def named(name: String): AtomicConcept = AtomicConcept("http://example.org/vehicles#" + name)

}

class MainTestERTest {

  import MainTestERTest._

  @Test def mainPrintsTheTimeOfEachWay(): Unit = {
    val out = new ByteArrayOutputStream()
    Console.withOut(out)(MainTestER.main(Array(file, "2")))
    val lines = out.toString.linesIterator.toList
    assertTrue(lines.contains("Starting"))
    assertTrue(lines.contains("Old: 0"))
    for (i <- 1 to 4) assertTrue(lines.exists(_.startsWith(s"$i: ")))
    // With the modulus one past the class count, each property alone never reaches it: only a
    // count taken per pair reaches it, so one query runs.
    val sampled = new MainTestER(Array(file, (run.classes.size + 1).toString))
    assertTrue(sampled.accum1.get > 0)
  }

  @Test def theFourWaysGiveTheSameRightSet(): Unit = {
    import run._
    // Car only through hasWheel, Bike only through SteelWheel, SportsCar only through Car.
    val hasPartWheel = ExistentialRestriction(Role("http://example.org/vehicles#hasPart"), named("Wheel"))
    assertEquals(Set("Car", "SportsCar", "Bike", "RedCar", "Ferrari").map(named), queryExistential(hasPartWheel, revHier, whelk))
    // A role absent from the hierarchy must give an empty answer, not an exception.
    assertEquals(Set.empty, queryExistential(ExistentialRestriction(Role("unknown"), named("Wheel")), revHier, whelk))
    // Every property and class pair is checked, with the first query's answer as the reference for
    // the other three.
    for (property <- properties; cls <- classes) {
      val er = ExistentialRestriction(property, cls)
      val answer = queryExistential(er, revHier, whelk)
      assertEquals(answer, queryExistential2(er, revHierList, linksByRole, whelk))
      assertEquals(answer, queryExistential3(er, revHierList, linksByRole, whelk))
      assertEquals(answer, queryExistential4(er, revHier, allTargets, linksByTargetList, whelk))
    }
  }

  @Test def rulesAndBridge(): Unit = {
    val subsBySuperclass = run.whelk.closureSubsBySuperclass
    // Keys are superclasses, so this reads Ferrari ⊑ RedCar.
    assertTrue(subsBySuperclass(named("RedCar"))(named("Ferrari")))
    assertTrue(subsBySuperclass(named("Vehicle"))(named("Car")))
    // Wreck must be found unsatisfiable, having Nothing among its subsumers.
    assertTrue(subsBySuperclass(BuiltIn.Bottom)(named("Wreck")))
    // No converted axiom may mention Trike.
    assertFalse(run.axioms.exists(_.toString.contains("Trike")))
  }

}
