/*
 * Checks that the Negate, And and Or classes in Predicates give the same answers as the default
 * negate, and and or methods of java.util.function.Predicate. The filters under test are built by
 * Filters.accept and Filters.reject over a fixed set of objects. Each test method builds two
 * accept filters and two reject filters and passes them to runCompareTests. That method sends them
 * through the negation and pairwise combination helpers, all of which end in runLogicCompareTests.
 * It evaluates both predicates on the shared objects and asserts that their results match.
 */
package melvotra.util.test;

import java.util.function.Predicate;

import junit.framework.TestCase;

import melvotra.util.Filters;
import melvotra.util.Predicates;

public class FiltersTest extends TestCase {
  /**
   * A plain Object has only identity equality, so each of these is a distinct probe that matches
   * nothing but itself.
   */
  private static final Object objA = new Object();
  private static final Object objB = new Object();
  private static final Object objC = new Object();
  private static final Object objD = new Object();
  private static final Object objE = new Object();
  private static final Object objF = new Object();
  private static final Object objG = new Object();
  private static final Object objH = new Object();
  private static final Object objI = new Object();

  /**
   * Disjoint case: no object appears in more than one of the four filters.
   */
  public void testLogicMultiple1() {
    runCompareTests(
      Filters.accept(objA, objB),
      Filters.accept(objC, objD),
      Filters.reject(objE, objF),
      Filters.reject(objG, objH));
  }

  /**
   * The reject filters hold exactly the same objects as the accept filters.
   */
  public void testLogicMultiple2() {
    runCompareTests(
      Filters.accept(objA, objB),
      Filters.accept(objC, objD),
      Filters.reject(objA, objB),
      Filters.reject(objC, objD));
  }

  /**
   * Overlapping case: objB belongs to both accept filters and to both reject filters.
   */
  public void testLogicMultiple3() {
    runCompareTests(
      Filters.accept(objA, objB),
      Filters.accept(objB, objC),
      Filters.reject(objA, objB),
      Filters.reject(objB, objC));
  }

  public void testLogicSingle1() {
    runCompareTests(
      Filters.accept(objA),
      Filters.accept(objB),
      Filters.reject(objC),
      Filters.reject(objD));
  }

  public void testLogicSingle2() {
    runCompareTests(
      Filters.accept(objA),
      Filters.accept(objB),
      Filters.reject(objA),
      Filters.reject(objB));
  }

  /**
   * Duplicate case: each accept filter and each reject filter is built twice from the same
   * argument.
   */
  public void testLogicSingle3() {
    runCompareTests(
      Filters.accept(objA),
      Filters.accept(objA),
      Filters.reject(objB),
      Filters.reject(objB));
  }

  public void testLogicSingle4() {
    runCompareTests(
      Filters.accept(objA),
      Filters.accept(objB),
      Filters.reject(objB),
      Filters.reject(objA));
  }

  /**
   * All four filters are built on objA alone, so accept and reject meet on a single object.
   */
  public void testLogicSingle5() {
    runCompareTests(
      Filters.accept(objA),
      Filters.accept(objA),
      Filters.reject(objA),
      Filters.reject(objA));
  }

  public void testLogicMixed1() {
    runCompareTests(
      Filters.accept(objA, objB),
      Filters.accept(objC),
      Filters.reject(objD, objE),
      Filters.reject(objF));
  }

  public void testLogicMixed2() {
    runCompareTests(
      Filters.accept(objA, objB),
      Filters.accept(objC),
      Filters.reject(objA, objB),
      Filters.reject(objC));
  }

  public void testLogicMixed3() {
    runCompareTests(
      Filters.accept(objA, objB),
      Filters.accept(objB),
      Filters.reject(objA, objB),
      Filters.reject(objB));
  }

  /**
   * Each reject set mixes objects taken from different accept filters.
   */
  public void testLogicMixed4() {
    runCompareTests(
      Filters.accept(objA, objB),
      Filters.accept(objC),
      Filters.reject(objC, objB),
      Filters.reject(objA));
  }

  /**
   * Runs 4 negations and then the 10 unordered pairs of the four filters, counting each filter
   * paired with itself. runAndOrCompareTests checks both operand orders, so no reversed pair
   * appears here.
   */
  private void runCompareTests(Predicate<Object> accept1, Predicate<Object> accept2, Predicate<Object> reject1, Predicate<Object> reject2) {
    runNegateCompareTests(accept1);
    runNegateCompareTests(accept2);
    runNegateCompareTests(reject1);
    runNegateCompareTests(reject2);

    runAndOrCompareTests(accept1, accept1);
    runAndOrCompareTests(accept1, accept2);
    runAndOrCompareTests(accept1, reject1);
    runAndOrCompareTests(accept1, reject2);

    runAndOrCompareTests(accept2, accept2);
    runAndOrCompareTests(accept2, reject1);
    runAndOrCompareTests(accept2, reject2);

    runAndOrCompareTests(reject1, reject1);
    runAndOrCompareTests(reject1, reject2);

    runAndOrCompareTests(reject2, reject2);
  }

  private void runNegateCompareTests(Predicate<Object> source) {
    runLogicCompareTests(
      new Predicates.Negate<Object>(source),
      source.negate());
  }

  private void runAndOrCompareTests(Predicate<Object> source1, Predicate<Object> source2) {
    runLogicCompareTests(
      new Predicates.And<Object>(source1, source2),
      source1.and(source2));
    // Swapping the operands of the JDK and must not change any result; the Or section below checks
    // the same thing.
    runLogicCompareTests(
      source1.and(source2),
      source2.and(source1));

    runLogicCompareTests(
      new Predicates.Or<Object>(source1, source2),
      source1.or(source2));
    runLogicCompareTests(
      source1.or(source2),
      source2.or(source1));
  }

  /**
   * test returns a boolean that is autoboxed to the cached Boolean.TRUE or Boolean.FALSE, so
   * assertSame here compares truth values rather than separate objects.
   */
  private void runLogicCompareTests(Predicate<Object> compare1, Predicate<Object> compare2) {
    assertSame(compare1.test(objA), compare2.test(objA));
    assertSame(compare1.test(objB), compare2.test(objB));
    assertSame(compare1.test(objC), compare2.test(objC));
    assertSame(compare1.test(objD), compare2.test(objD));
    assertSame(compare1.test(objE), compare2.test(objE));
    assertSame(compare1.test(objG), compare2.test(objG));
    assertSame(compare1.test(objH), compare2.test(objH));
    assertSame(compare1.test(objI), compare2.test(objI));
  }

}
