/*
 * Counts top-level objects and block inserts seen during an import: begin calls raise a shared
 * nesting depth, end calls lower it, and the count grows only when an end brings the depth back to
 * zero.
 */
package melvotra.teigha;

public class CountingImportSession extends ImportSessionStub
{
   private int d_depth = 0;
   private int d_count = 0;

   public boolean beginBlockInsert(String blockId, double[] xform,
                                   int numRows, double rowSpacing,
                                   int numCols, double colSpacing)
   {
      d_depth++;
      return false;
   }

   public void endBlockInsert()
   {
      d_depth--;
      // A nested item ends while depth is still above zero, so an object inside a block insert
      // adds nothing; only the outermost end counts.
      if (d_depth == 0)
         d_count++;
   }

   @Override
   public boolean beginObj(String id, boolean flat)
   {
      d_depth++;
      return false;
   }

   @Override
   public void endObj()
   {
      d_depth--;
      if (d_depth == 0)
         d_count++;
   }

   public int getCount()
   {
      return d_count;
   }
}
