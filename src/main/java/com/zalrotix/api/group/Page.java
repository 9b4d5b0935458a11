/*
 * Holds an id, a size in bytes, a checksum string and a PointType. equals and hashCode look only
 * at the id, so two pages that differ only in size or checksum are the same key in a map or set.
 */
package com.zalrotix.api.group;

public final class Page {
   private final String checkSum;
   /**
    * Because the size is an int, it can express at most Integer.MAX_VALUE bytes, about 2 GB.
    */
   private final int fileSizeInByte;
   private final String id;
   private final PointType pointType;

   public Page(String id, int fileSizeInByte, String checkSum, PointType pointType) {
      this.id = id;
      this.fileSizeInByte = fileSizeInByte;
      this.checkSum = checkSum;
      this.pointType = pointType;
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
         Page page = (Page)other;
         if(this.id != null) {
            return this.id.equals(page.id);
         }
         // Null ids are equal to each other, which keeps equals consistent with hashCode returning
         // 0.
         return page.id == null;
      }
   }

   public String getCheckSum() {
      return this.checkSum;
   }

   public int getFileSizeInByte() {
      return this.fileSizeInByte;
   }

   public String getId() {
      return this.id;
   }

   public PointType getPointType() {
      return this.pointType;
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
