/*
 * Holds product fields as public Strings, like DataFish but adding tgl and sn and lacking
 * hargajual, api_cek, lokasi and lihat.
 */
package library;

public class DataFish2 {
    public String deskripsi;
    public String harga;
    public String kode_produk;
    public String ss;
    public String jenis;
    public String nama_operator;
    public String kb;
    public String fee;
    public String tgl;
    public String sn;
    public String ccek;
    public String detail_regex;
    public String regex_sukses;
    public String regex_gagal;
}
