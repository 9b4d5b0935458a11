/*
 * Two corner Coordinates of a rectangle; the constructor takes upper-left first and lower-right
 * second.
 */
package com.zalrotix.api.group;

public final class Range {
   private final Coordinate lowerRight;
   private final Coordinate upperLeft;

   public Range(Coordinate upperLeft, Coordinate lowerRight) {
      this.upperLeft = upperLeft;
      this.lowerRight = lowerRight;
   }

   public Coordinate getLowerRight() {
      return this.lowerRight;
   }

   public Coordinate getUpperLeft() {
      return this.upperLeft;
   }
}
