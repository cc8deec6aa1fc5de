/*
 * Holds one transaction history row as public Strings. The adapters in this package call methods
 * on status_trx, harga_jual and margin, so those must not be null.
 */
package library;

public class DataHistori {
    public String tgl_entri;
    public String tujuan;
    public String status_trx;
    public String nama_produk;
    public String kode_produk;
    public String keterangan;
    public String harga;
    public String harga_jual;
    public String margin;
    public String struk;
    public String kode;
    public String regek_sn;
    public String info;
    public String judul_struk;
}
