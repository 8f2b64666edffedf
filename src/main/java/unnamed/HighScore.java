/*
 * Holds one high score row, with score and level kept as ready-padded text for display.
 */
package unnamed;

public class HighScore {

   public String name;
   public int level;
   public int score;
   public int rank;
   public String scoreText;
   public String levelText;

   public HighScore() {
      rank = -1;
      score = 0;
      level = 0;
      name = " -";
      scoreText = padNumber(score, 6);
      levelText = " -";
   }

   public void setEntry(String name, int score, int level) {
      this.name = name;
      this.level = level;
      this.score = score;
      scoreText = padNumber(score, 6);
      levelText = level != 0?padNumber(level, 2):" -";
   }


   /**
    * Left-pads with spaces to width without truncating, e.g. 42 at width 6 gives four spaces then
    * 42.
    */
   private String padNumber(int value, int width) {
      StringBuffer buffer = new StringBuffer(width);
      String s = Integer.toString(value);
      int pad = width - s.length();

      int i;
      for(i = 0; i < pad; ++i) {
         buffer.append(" ");
      }

      buffer.append(s);
      return buffer.toString();
   }

   public void reset() {
      name = " -";
      score = level = 0;
      scoreText = padNumber(score, 6);
      levelText = " -";
   }

   public int compareTo(HighScore other) {
      // Returns 1 when this entry ranks above the other, 2 when below, and 0 when equal, comparing
      // higher score first, then higher rank, then lower level.
      return this.score > other.score?1:this.score < other.score?2:(this.rank > other.rank?1:(this.rank < other.rank?2:(this.level < other.level?1:(this.level > other.level?2:0))));
   }
}
