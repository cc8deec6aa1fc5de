/*
 * Holds one menu or product entry as public String fields, including denomination limits, timeout
 * values and regex settings. Numeric values such as min_denom and max_denom stay as text and must
 * be parsed by whoever uses them.
 */
package library;

public class DataMenu {
    public String kode_produk;
    public String nama_produk;
    public String kode_bayar;
    public String sa;
    public String namabarang;
    public String min_denom;
    public String max_denom;
    public String harga;
    public String api_cek;
    public String status;
    public String label;
    public String jenis;
    public String keterangan;
    public String uri;
    public String kode;
    public String deskripsi;
    public String timeout;
    public String rto;
    public String fee;
    public String regex_sukses;
    public String detail_regex_sukses;
    public String regex_gagal;
    public String kategori;
    public String jumlahpoin;
    public String nama_operator;
}
