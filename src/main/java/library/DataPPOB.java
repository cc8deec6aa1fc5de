/*
 * Pairs a judul text and a desk text as two public String fields.
 */
package library;

public class DataPPOB {
    public String judul;
    public String desk;
}
