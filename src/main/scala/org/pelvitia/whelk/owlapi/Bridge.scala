/*
 * Turns an OWL API ontology into reasoner axioms, keeping subclass, equivalence and subproperty
 * axioms over named classes, intersections and existentials on named properties. Each axiom passes
 * through convert, which asks concept for every class expression. A single unsupported part drops
 * the whole axiom, since the results are combined as options.
 */
package org.pelvitia.whelk.owlapi

import org.pelvitia.whelk._
import org.semanticweb.owlapi.model._

import scala.jdk.CollectionConverters._

object Bridge {

  /** The ontology's supported axioms as the reasoner's; an axiom with any other expression is left out. */
  def ontologyToAxioms(ontology: OWLOntology): Set[Axiom] = ontology.getAxioms().asScala.toSet.flatMap(convert)

  private def convert(axiom: OWLAxiom): Set[Axiom] = axiom match {
    case ax: OWLSubClassOfAxiom =>
      (for (sub <- concept(ax.getSubClass); sup <- concept(ax.getSuperClass)) yield ConceptInclusion(sub, sup)).toSet
    case ax: OWLEquivalentClassesAxiom =>
      val cs = ax.getClassExpressions.asScala.toSet.map(concept)
      // One unsupported member drops the axiom. Otherwise every ordered pair of distinct converted
      // members becomes an inclusion, so three classes give six.
      if (cs(None)) Set.empty else for (a <- cs.flatten; b <- cs.flatten if a != b) yield ConceptInclusion(a, b)
    case ax: OWLSubObjectPropertyOfAxiom if !ax.getSubProperty.isAnonymous && !ax.getSuperProperty.isAnonymous =>
      Set(RoleInclusion(role(ax.getSubProperty), role(ax.getSuperProperty)))
    case _ => Set.empty
  }

  private def role(property: OWLObjectPropertyExpression): Role = Role(property.asOWLObjectProperty.getIRI.toString)

  private def concept(expression: OWLClassExpression): Option[Concept] = expression match {
    case c: OWLClass => Some(AtomicConcept(c.getIRI.toString))
    case c: OWLObjectIntersectionOf =>
      val operands = c.getOperandsAsList.asScala.toList.map(concept)
      // The fold is to the right, so A ⊓ B ⊓ C becomes Conjunction(A, Conjunction(B, C)).
      if (operands.contains(None)) None else Some(operands.flatten.reduceRight(Conjunction(_, _)))
    // An inverse or other anonymous property gives None, and so does a filler that cannot be
    // converted.
    case c: OWLObjectSomeValuesFrom if !c.getProperty.isAnonymous => concept(c.getFiller).map(ExistentialRestriction(role(c.getProperty), _))
    case _ => None
  }

}
