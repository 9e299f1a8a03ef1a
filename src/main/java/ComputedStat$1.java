/**
 * Declares an empty package-private class with no fields or methods.
 */
class ComputedStat$1 { }
