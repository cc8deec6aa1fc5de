/*
 * Holds one product entry as public String fields with no behavior. Prices, fee and regex settings
 * stay as text for callers to parse.
 */
package library;

public class DataFish {
    public String kode_produk;
    public String nama_operator;
    public String harga;
    public String hargajual;
    public String deskripsi;
    public String api_cek;
    public String lokasi;
    public String jenis;
    public String fee;
    public String ss;
    public String kb;
    public String ccek;
    public String lihat;
    public String detail_regex;
    public String regex_sukses;
    public String regex_gagal;
}
