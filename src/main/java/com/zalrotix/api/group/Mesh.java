/*
 * Pairs an id with a Range. Equality and the hash depend only on the id, so two meshes with the
 * same id but different ranges are equal and take a single slot in a HashSet.
 */
package com.zalrotix.api.group;

public final class Mesh {
   private final String id;
   private final Range range;

   public Mesh(String id, Range range) {
      this.id = id;
      this.range = range;
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other == null) {
         return false;
      } else if(this.getClass() != other.getClass()) {
         return false;
      } else {
         Mesh mesh = (Mesh)other;
         if(this.id != null) {
            return this.id.equals(mesh.id);
         }
         // Two meshes whose ids are both null count as equal, which matches the hash of 0 below.
         return mesh.id == null;
      }
   }

   public String getId() {
      return this.id;
   }

   public Range getRange() {
      return this.range;
   }

   @Override
   public int hashCode() {
      if(this.id != null) {
         return this.id.hashCode();
      } else {
         return 0;
      }
   }
}
