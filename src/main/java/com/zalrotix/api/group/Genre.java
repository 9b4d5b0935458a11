/*
 * A server genre compared by id alone: two genres with the same id are equal whatever their names,
 * and toString shows both fields.
 */
package com.zalrotix.api.group;

/**
 * サーバーに登録されたジャンルです.
 */
public final class Genre {
   private final String id;
   private final String name;

   public Genre(String id, String name) {
      this.id = id;
      this.name = name;
   }

   public String getId() {
      return this.id;
   }

   public String getName() {
      return this.name;
   }

   @Override
   public boolean equals(Object other) {
      if(this == other) {
         return true;
      } else if(other == null || this.getClass() != other.getClass()) {
         return false;
      }
      Genre genre = (Genre)other;
      // Example: Genre("a","x") equals Genre("a","y"); two null ids are equal, and hashCode then
      // gives 0 for both to match.
      return this.id != null ? this.id.equals(genre.id) : genre.id == null;
   }

   @Override
   public int hashCode() {
      return this.id != null ? this.id.hashCode() : 0;
   }

   @Override
   public String toString() {
      return "Genre[id=" + this.id + ",name=" + this.name + "]";
   }
}
