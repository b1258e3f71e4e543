/*
 * Provides a fixed catalog of fifteen products, built once when the object is first used, with
 * barcodes and prices generated by two private helpers. Each entry gets a distinct twelve-digit
 * barcode body from its sequence number, so barcodes never collide. Prices are written in whole
 * lira and stored in kuruş. Callers read the list directly or resolve a scanned code through find.
 */
package com.prirovan.depo.data

/**
 * DEMO KATALOG (15 ev esyasi).
 *
 * Barkodlar: "2980000000" + iki haneli sira numarasi (12 hane), sonuna Barcode.check ile
 * hesaplanan kontrol hanesi eklenir.
 */
object Demo {

    /**
     * Two-digit zero padding keeps the body at 12 characters for n from 0 to 99. For example, n =
     * 7 gives "298000000007", and the check digit is appended to that string.
     */
    private fun barcodeFor(n: Int): String {
        val d12 = "2980000000" + "%02d".format(n)
        return d12 + Barcode.check(d12)
    }

    /**
     * Multiplying by the Long 100L makes the result a Long before any overflow can occur. For
     * example, 34_000 becomes 3_400_000 kuruş.
     */
    private fun toKurus(v: Int): Long = v * 100L

    /**
     * Each entry's second price is higher than its first. Its sequence number matches the numeric
     * suffix of its code, for example DM-BZ-01 with barcodeFor(1). Only the DM-DV-12 entry passes
     * false for the boolean flag.
     */
    val list: List<Product> = listOf(
        // --- Buzdolabi ---
        Product("", "DM-BZ-01", "Arçelik", "No-Frost Buzdolabı 560 lt", "Buzdolabı", "Inox", barcodeFor(1),
            toKurus(34_000), toKurus(41_999), 20, 2, true, "Demo ürün · 560 lt · No-Frost · E enerji sınıfı · 192 cm"),
        Product("", "DM-BZ-02", "Beko", "Çift Kapılı Buzdolabı 500 lt", "Buzdolabı", "Beyaz", barcodeFor(2),
            toKurus(26_500), toKurus(31_999), 20, 2, true, "Demo ürün · 500 lt · No-Frost · 185 cm"),
        Product("", "DM-BZ-03", "Samsung", "Gardırop Tipi Buzdolabı 617 lt", "Buzdolabı", "Siyah", barcodeFor(3),
            toKurus(58_000), toKurus(69_999), 20, 1, true, "Demo ürün · 617 lt · Su pınarı · Inverter kompresör"),

        // --- Camasir Makinesi ---
        Product("", "DM-CM-04", "Bosch", "Çamaşır Makinesi 9 kg 1400 devir", "Çamaşır makinesi", "Beyaz", barcodeFor(4),
            toKurus(27_000), toKurus(32_999), 20, 2, true, "Demo ürün · 9 kg · 1400 devir · A enerji sınıfı"),
        Product("", "DM-CM-05", "Vestel", "Çamaşır Makinesi 8 kg 1200 devir", "Çamaşır makinesi", "Beyaz", barcodeFor(5),
            toKurus(14_500), toKurus(17_999), 20, 3, true, "Demo ürün · 8 kg · 1200 devir · 15 program"),
        Product("", "DM-CM-06", "LG", "Buharlı Çamaşır Makinesi 10 kg", "Çamaşır makinesi", "Antrasit", barcodeFor(6),
            toKurus(31_000), toKurus(37_499), 20, 1, true, "Demo ürün · 10 kg · 1400 devir · Buhar · Wi-Fi"),

        // --- Bulasik Makinesi ---
        Product("", "DM-BL-07", "Siemens", "Bulaşık Makinesi 5 Programlı", "Bulaşık makinesi", "Beyaz", barcodeFor(7),
            toKurus(22_000), toKurus(26_999), 20, 2, true, "Demo ürün · 13 kişilik · 5 program · Yarım yük"),
        Product("", "DM-BL-08", "Profilo", "Bulaşık Makinesi 4 Programlı", "Bulaşık makinesi", "Beyaz", barcodeFor(8),
            toKurus(15_500), toKurus(18_999), 20, 2, true, "Demo ürün · 12 kişilik · 4 program"),

        // --- Kurutma ---
        Product("", "DM-KR-09", "Arçelik", "Isı Pompalı Kurutma Makinesi 9 kg", "Kurutma makinesi", "Beyaz", barcodeFor(9),
            toKurus(29_000), toKurus(34_999), 20, 1, true, "Demo ürün · 9 kg · Isı pompalı · A++"),

        // --- Firin ---
        Product("", "DM-FR-10", "Beko", "Ankastre Fırın 72 lt", "Fırın", "Siyah cam", barcodeFor(10),
            toKurus(12_000), toKurus(14_999), 20, 2, true, "Demo ürün · 72 lt · Turbo fan · 8 fonksiyon"),

        // --- Ocak ---
        Product("", "DM-OC-11", "Bosch", "Ankastre Gazlı Ocak 4 Gözlü", "Ocak", "Inox", barcodeFor(11),
            toKurus(7_800), toKurus(9_499), 20, 2, true, "Demo ürün · 4 gözlü · Doğalgaz/LPG · Döküm ızgara"),

        // --- Davlumbaz ---
        Product("", "DM-DV-12", "Franke", "Duvar Tipi Davlumbaz 90 cm", "Davlumbaz", "Inox", barcodeFor(12),
            toKurus(6_900), toKurus(8_499), 20, 2, false, "Demo ürün · 90 cm · 3 kademe · LED aydınlatma"),

        // --- Derin dondurucu ---
        Product("", "DM-DD-13", "Regal", "Çekmeceli Derin Dondurucu", "Derin dondurucu", "Beyaz", barcodeFor(13),
            toKurus(15_000), toKurus(18_499), 20, 1, true, "Demo ürün · 7 çekmece · 230 lt"),

        // --- Klima ---
        Product("", "DM-KL-14", "Mitsubishi", "Inverter Klima 12000 BTU", "Klima", "Beyaz", barcodeFor(14),
            toKurus(28_000), toKurus(33_999), 20, 2, true, "Demo ürün · 12000 BTU · A++ · Montaj dahil değil"),

        // --- Televizyon ---
        Product("", "DM-TV-15", "Vestel", "55 inç 4K Smart Televizyon", "Televizyon", "Siyah", barcodeFor(15),
            toKurus(17_000), toKurus(20_999), 20, 2, true, "Demo ürün · 55 inç · 4K UHD · Smart TV"),
    )

    /**
     * Scans the list in order and returns the first product whose barcode equals the code exactly,
     * or null when nothing matches, including for an empty string.
     */
    fun find(code: String): Product? = list.firstOrNull { it.barcode == code }
}
