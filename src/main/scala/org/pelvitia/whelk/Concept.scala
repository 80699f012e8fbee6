/*
 * EL concept terms: named concepts, existential restrictions and binary conjunctions over roles,
 * with the OWL top and bottom concepts that the reasoner handles specially.
 */
package org.pelvitia.whelk

sealed trait Concept

final case class AtomicConcept(id: String) extends Concept

final case class ExistentialRestriction(role: Role, concept: Concept) extends Concept

final case class Conjunction(left: Concept, right: Concept) extends Concept

final case class Role(id: String)

object BuiltIn {

  val Top: AtomicConcept = AtomicConcept("http://www.w3.org/2002/07/owl#Thing")
  val Bottom: AtomicConcept = AtomicConcept("http://www.w3.org/2002/07/owl#Nothing")

}
