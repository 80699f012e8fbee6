/*
 * Axioms fed to the reasoner: subclass inclusions between concepts and subproperty inclusions
 * between roles.
 */
package org.pelvitia.whelk

sealed trait Axiom

final case class ConceptInclusion(subclass: Concept, superclass: Concept) extends Axiom

final case class RoleInclusion(subproperty: Role, superproperty: Role) extends Axiom
