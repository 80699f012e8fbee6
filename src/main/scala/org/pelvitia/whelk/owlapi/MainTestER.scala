/*
 * Loads an OWL ontology from the file named by the first argument, converts it to axioms and runs
 * the reasoner. It then times four queries that collect every concept linked, through a role found
 * in the inverted role hierarchy, to some concept in the closure of a given concept. Construction
 * does all the work: lookup tables are built once from the reasoner state, and each sampled
 * property and class pair is queried by every variant. Each variant adds its time to its own
 * counter, and the totals are printed in milliseconds.
 */
package org.pelvitia.whelk.owlapi

import java.io.File

import org.pelvitia.whelk._
import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model.IRI
import org.semanticweb.owlapi.model.OWLOntology

import scala.jdk.CollectionConverters._
import java.util.concurrent.atomic.AtomicLong

class MainTestER(args: Array[String]) {

  /**
   * Evaluates the thunk exactly once and prints the elapsed wall time in whole milliseconds before
   * returning the thunk's result.
   */
  def time[T](message: String)(thunk: => T): T = {
    val start = System.nanoTime()
    val result = thunk
    val stop = System.nanoTime()
    val total = java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(stop - start)
    println(message + ": " + total + "ms")
    result
  }

  /**
   * Adds the elapsed nanoseconds to the shared counter, so many calls sum into one total that is
   * converted only when printed.
   */
  def timeAccum[T](accum: AtomicLong)(thunk: => T): T = {
    val start = System.nanoTime()
    val result = thunk
    val stop = System.nanoTime()
    val total = stop - start
    accum.addAndGet(total)
    result
  }

  /**
   * Walks each concept in the closure of the restriction's concept, reads its incoming links
   * grouped by role, and keeps the subjects of links whose role maps to the restriction's role in
   * revHier.
   */
  def queryExistential(er: ExistentialRestriction, revHier: Map[Role, Set[Role]], reasoner: ReasonerState): Set[Concept] = {
    val rs = revHier.getOrElse(er.role, Set.empty)
    (for {
      c <- reasoner.closureSubsBySuperclass.getOrElse(er.concept, Set.empty).iterator
      (r, es) <- reasoner.linksByTarget.getOrElse(c, Map.empty)
      if rs(r)
    } yield es.iterator).flatten.toSet
  }

  /**
   * Reverses the loop order of queryExistential: roles come first, then each target for that role
   * is tested for membership in the closure.
   */
  def queryExistential2(er: ExistentialRestriction, revHier: Map[Role, List[Role]], linksByRole: Map[Role, Map[Concept, Set[Concept]]], reasoner: ReasonerState): Set[Concept] = {
    val rs = revHier.getOrElse(er.role, Nil)
    val cs = reasoner.closureSubsBySuperclass.getOrElse(er.concept, Set.empty)
    (for {
      r <- rs.iterator
      (target, subjects) <- linksByRole.getOrElse(r, Map.empty).iterator
      if cs(target)
    } yield subjects.iterator).flatten.toSet
  }

  /**
   * Per role, intersects the link table's target keys with the closure set rather than testing
   * each target separately.
   */
  def queryExistential3(er: ExistentialRestriction, revHier: Map[Role, List[Role]], linksByRole: Map[Role, Map[Concept, Set[Concept]]], reasoner: ReasonerState): Set[Concept] = {
    val rs = revHier.getOrElse(er.role, Nil)
    val cs = reasoner.closureSubsBySuperclass.getOrElse(er.concept, Set.empty)
    (for {
      r <- rs.iterator
      targetsToSubjects = linksByRole.getOrElse(r, Map.empty)
      subclassTargets = targetsToSubjects.keySet.intersect(cs)
    } yield subclassTargets.flatMap(targetsToSubjects.getOrElse(_, Set.empty))).flatten.toSet
  }

  /**
   * Narrows the closure to concepts that have any incoming link before looking them up in the
   * list-valued link table.
   */
  def queryExistential4(er: ExistentialRestriction, revHier: Map[Role, Set[Role]], allTargets: Set[Concept], linksByTargetList: Map[Concept, List[(Role, List[Concept])]], reasoner: ReasonerState): Set[Concept] = {
    val rs = revHier.getOrElse(er.role, Set.empty)
    val cs = reasoner.closureSubsBySuperclass.getOrElse(er.concept, Set.empty)
    val validTargets = cs.intersect(allTargets)
    (for {
      target <- validTargets
      (r, es) <- linksByTargetList.getOrElse(target, Map.empty)
      if rs(r)
    } yield es.iterator).flatten.toSet
  }

  val ontology: OWLOntology = OWLManager.createOWLOntologyManager().loadOntology(IRI.create(new File(args(0))))
  val axioms = Bridge.ontologyToAxioms(ontology)
  val whelk = Reasoner.assert(axioms)

  val allTargets = whelk.linksByTarget.keySet
  /**
   * The same links as whelk.linksByTarget, with each role map turned into a list of pairs.
   */
  val linksByTargetList = whelk.linksByTarget.view.mapValues(_.toList).toMap

  // inverted role hierarchy
  val revHier = (for {
    (r, ss) <- whelk.hier.toList
    s <- ss
  } yield (s, r)).groupMapReduce(_._1)(e => Set(e._2))(_ ++ _)

  /**
   * Builds the same inversion as revHier, deduplicated as sets first, then turned into lists for
   * queries that iterate the roles.
   */
  val revHierList = (for {
    (r, ss) <- whelk.hier.toList
    s <- ss
  } yield (s, r)).groupMapReduce(_._1)(e => Set(e._2))(_ ++ _).view.mapValues(_.toList).toMap

  // role -> target -> subjects
  val linksByRole = (for {
    (target, roleToSubjects) <- whelk.linksByTarget.toList
    (role, subjects) <- roleToSubjects.toList
    subject <- subjects
  } yield {
    (role, target, subject)
  }).groupMap(_._1)(t => (t._2, t._3)).map({
    case (role, targetsAndSubjects) =>
      role -> targetsAndSubjects.groupMapReduce(_._1)(p => Set(p._2))(_ ++ _)
  })

  val negativeExistentials = whelk.negExistsMapByConcept.flatMap(_._2).to(Set)

  val classes: Set[AtomicConcept] = ontology.getClassesInSignature.asScala.to(Set).map(c => AtomicConcept(c.getIRI.toString))
  val properties: Set[Role] = ontology.getObjectPropertiesInSignature().asScala.to(Set).map(p => Role(p.getIRI.toString))

  val oldAccum = new AtomicLong(0L)
  val accum1 = new AtomicLong(0L)
  val accum2 = new AtomicLong(0L)
  val accum3 = new AtomicLong(0L)
  val accum4 = new AtomicLong(0L)
  /**
   * Every mod-th pair is queried: with 3 these are the third, sixth and so on. A value of 0 makes
   * the modulo throw ArithmeticException.
   */
  val mod = args(1).toInt //could use this to sample the space of queries
  println("Starting")
  var num = 0
  for {
    property <- properties
    cls <- classes
    // num is incremented before the test, so a mod of 1 queries every pair, in the sets' iteration
    // order.
    if { num += 1; num % mod == 0 }
  } {
    val er = ExistentialRestriction(property, cls)
    // Each result keeps only atomic concepts and always includes BuiltIn.Bottom.
    val newSubclasses = timeAccum(accum1) { queryExistential(er, revHier, whelk).collect({ case ac: AtomicConcept => ac }) + BuiltIn.Bottom }
    val newSubclasses2 = timeAccum(accum2) { queryExistential2(er, revHierList, linksByRole, whelk).collect({ case ac: AtomicConcept => ac }) + BuiltIn.Bottom }
    val newSubclasses3 = timeAccum(accum3) { queryExistential3(er, revHierList, linksByRole, whelk).collect({ case ac: AtomicConcept => ac }) + BuiltIn.Bottom }
    val newSubclasses4 = timeAccum(accum4) { queryExistential4(er, revHier, allTargets, linksByTargetList, whelk).collect({ case ac: AtomicConcept => ac }) + BuiltIn.Bottom }
  }

  // oldAccum is never added to, so this line prints 0.
  println("Old: " + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(oldAccum.get()))
  println("1: " + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(accum1.get()))
  println("2: " + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(accum2.get()))
  println("3: " + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(accum3.get()))
  println("4: " + java.util.concurrent.TimeUnit.NANOSECONDS.toMillis(accum4.get()))

}

object MainTestER {

  /**
   * Running the constructor performs the whole benchmark.
   */
  def main(args: Array[String]): Unit = new MainTestER(args)

}
