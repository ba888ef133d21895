/*
 * Holds a version number and two dates; version stays -1 until assigned; toString prints all
 * three.
 */
package se.talromex.isa.client;

import java.util.Date;

public class DataVersion
{
   public int version = -1;
   public Date importedDate;
   public Date publishedDate;

   @Override
   public String toString()
   {
      return "DataVersion{version=" + version + ", importedDate=" + importedDate
            + ", publishedDate=" + publishedDate + "}";
   }
}
