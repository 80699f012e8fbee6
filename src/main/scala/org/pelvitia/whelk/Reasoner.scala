/*
 * Saturates a set of EL inclusions until every concept holds all its subsumers, then returns them
 * inverted. The result also carries the role hierarchy, the existential links and the existentials
 * found on left-hand sides. The axioms are first indexed into told superclasses, superroles, and
 * left-side existentials and conjunctions. A worklist of (concept, subsumer) pairs then fires the
 * rules until no new pair appears.
 */
package org.pelvitia.whelk

import scala.collection.mutable

/**
 * Holds four maps: each role to its superroles including itself; each subsumer to its subclasses;
 * each filler y to role r to every x with x ⊑ ∃r.y; and each filler to its left-side existentials.
 */
final case class ReasonerState(
  hier: Map[Role, Set[Role]],
  closureSubsBySuperclass: Map[Concept, Set[Concept]],
  linksByTarget: Map[Concept, Map[Role, List[Concept]]],
  negExistsMapByConcept: Map[Concept, Set[ExistentialRestriction]])

object Reasoner {

  /** The concept and every concept nested in it. */
  private def parts(concept: Concept): Set[Concept] = concept match {
    case Conjunction(left, right) => parts(left) ++ parts(right) + concept
    case ExistentialRestriction(_, filler) => parts(filler) + concept
    case _ => Set(concept)
  }

  /** EL classification by saturation: the worklist hands each new subsumer to the rules once. */
  def assert(axioms: Set[Axiom]): ReasonerState = {
    val inclusions = axioms.collect { case ci: ConceptInclusion => ci }
    val roleInclusions = axioms.collect { case ri: RoleInclusion => ri }
    // Only concepts on a left-hand side can trigger a rule, so only their existentials and
    // conjunctions are ever derived from subsumers.
    val negatives = inclusions.flatMap(ci => parts(ci.subclass))
    val all = negatives ++ inclusions.flatMap(ci => parts(ci.superclass))
    val toldSupers = inclusions.groupMap(_.subclass)(_.superclass)
    val toldRoleSupers = roleInclusions.groupMap(_.subproperty)(_.superproperty)
    // Depth-first walk over told superroles, where seen both stops cycles and is the result: r ⊑ s
    // and s ⊑ r give {r, s} for each.
    def supers(todo: List[Role], seen: Set[Role]): Set[Role] = todo match {
      case r :: rest if !seen(r) => supers(toldRoleSupers.getOrElse(r, Set.empty).toList ::: rest, seen + r)
      case _ :: rest => supers(rest, seen)
      case Nil => seen
    }
    val roles = all.collect { case er: ExistentialRestriction => er.role } ++ roleInclusions.flatMap(ri => Set(ri.subproperty, ri.superproperty))
    val hier = roles.map(r => r -> supers(List(r), Set.empty)).toMap
    val negExists = negatives.collect { case er: ExistentialRestriction => er }.groupBy(_.concept)
    // Each left-side conjunction is filed under both of its operands, so whichever operand arrives
    // can complete it.
    val negConjs = negatives.collect { case c: Conjunction => c }.flatMap(c => Set(c.left -> c, c.right -> c)).groupMap(_._1)(_._2)

    val subs = mutable.Map.empty[Concept, mutable.Set[Concept]]
    val linksIn = mutable.Map.empty[Concept, mutable.Set[(Role, Concept)]]
    val todo = mutable.Stack.empty[(Concept, Concept)]
    // Each concept is set up once, with itself and Top as its first pending subsumers.
    def init(x: Concept): Unit = if (!subs.contains(x)) {
      subs(x) = mutable.Set.empty
      todo.push(x -> x, x -> BuiltIn.Top)
    }
    // What the link x -r-> y gives x once d is a subsumer of y.
    def back(x: Concept, r: Role, d: Concept): Unit = {
      if (d == BuiltIn.Bottom) todo.push(x -> d)
      for (er <- negExists.getOrElse(d, Set.empty) if hier(r)(er.role)) todo.push(x -> er)
    }
    all.foreach { case a: AtomicConcept => init(a) case _ => }
    init(BuiltIn.Top)
    while (todo.nonEmpty) {
      val (x, d) = todo.pop()
      // A pair already present is skipped, so every subsumer goes through the rules at most once
      // per concept.
      if (subs(x).add(d)) {
        toldSupers.getOrElse(d, Set.empty).foreach(e => todo.push(x -> e))
        // The operand that arrives second finds the first already in subs(x), and so adds the
        // conjunction.
        negConjs.getOrElse(d, Set.empty).foreach(c => if (subs(x)(c.left) && subs(x)(c.right)) todo.push(x -> c))
        d match {
          case Conjunction(left, right) => todo.push(x -> left, x -> right)
          case ExistentialRestriction(r, y) =>
            init(y)
            // The link is recorded before y's current subsumers are replayed, so subsumers
            // reaching y later still flow back to x through the incoming-link step below.
            linksIn.getOrElseUpdate(y, mutable.Set.empty) += (r -> x)
            subs(y).foreach(back(x, r, _))
          case _ =>
        }
        // With A ⊑ ∃r.B, B ⊑ C and ∃r.C ⊑ D, C reaching B uses the link B ← (r, A) to give A the
        // subsumer ∃r.C, and then D.
        linksIn.getOrElse(x, Set.empty).foreach { case (r, z) => back(z, r, d) }
      }
    }

    val closure = subs.iterator.flatMap { case (x, ds) => ds.iterator.map(_ -> x) }.to(Set).groupMap(_._1)(_._2)
    ReasonerState(hier, closure, linksIn.map { case (y, rxs) => y -> rxs.toList.groupMap(_._1)(_._2) }.toMap, negExists)
  }

}
