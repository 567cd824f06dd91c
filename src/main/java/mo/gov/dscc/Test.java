/*
 * Declares an empty public class with no fields or methods.
 */
package mo.gov.dscc;

public class Test {
}
