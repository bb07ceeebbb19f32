/*
 * Plain data holder with flags, a count, two strings, a kind and a level.
 */
package unnamed;

public final class Record{ public boolean selected=false, hidden=false; public int count=0; public String label, text; public byte kind; public short level;}
