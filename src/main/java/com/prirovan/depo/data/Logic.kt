/*
 * Holds shared helpers: amounts are whole kuruş in a Long and are formatted or parsed in Turkish
 * style, timestamps become day keys and Turkish labels, and stock per product and place is summed
 * from the moves in AppState. It also computes sale lines and totals with discount taken before
 * VAT, and spells amounts out in Turkish words. The money formatters build on money(), and
 * inWords() builds on words() and three().
 */
package com.prirovan.depo.data

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.UUID
import kotlin.math.abs
import kotlin.math.roundToLong
import kotlinx.serialization.json.Json

val JSON = Json { ignoreUnknownKeys = true; encodeDefaults = true; coerceInputValues = true; prettyPrint = false }

val TR: Locale = Locale("tr", "TR")

/**
 * Keeps the first 13 characters of the UUID (8 hex digits, a dash, 4 hex digits) and removes the
 * dash, giving a 12-character hex id.
 */
fun newId(): String = UUID.randomUUID().toString().substring(0, 13).replace("-", "")

// ---------------- Para (kuruş tam sayı) ----------------
fun money(k: Long): String {
    val neg = k < 0
    val a = abs(k)
    // Groups the lira digits in threes from the right by reversing, chunking and reversing back,
    // e.g. 1234567 → "1.234.567".
    val lira = (a / 100).toString().reversed().chunked(3).joinToString(".").reversed()
    val sep = if (neg) "-" else ""
    // The sign comes before the lira part, e.g. -123456 → "-1.234,56".
    return sep + lira + "," + "%02d".format(a % 100)
}
fun tl(k: Long) = money(k) + " TL"
fun tl0(k: Long): String {
    // Adds half a lira and cuts off the kuruş, so 12350 → 12400 → "124 TL".
    val t = ((k + 50) / 100) * 100
    return money(t).substringBefore(',') + " TL"
}

// Türkçe biçimi anla ("1.234,50", "1234.5", "250") → kuruş; boş/geçersiz → null
fun parseMoney(raw: String): Long? {
    var s = raw.trim().replace(" ", "")
    s = s.replace("TL", "", ignoreCase = true).replace("₺", "")
    if (s.isEmpty()) return null
    val hasDot = s.contains('.')
    val hasComma = s.contains(',')
    s = when {
        // When both separators appear, the later one is the decimal mark: "1.234,50" and
        // "1,234.50" both become "1234.50".
        hasDot && hasComma -> if (s.lastIndexOf(',') > s.lastIndexOf('.'))
            s.replace(".", "").replace(',', '.') else s.replace(",", "")
        hasComma -> s.replace(',', '.')
        hasDot -> {
            val dec = s.length - s.lastIndexOf('.') - 1
            // A single dot followed by 1 or 2 digits is a decimal point ("1234.5"). Otherwise
            // every dot is a thousands separator ("1.234" → "1234").
            if (s.count { it == '.' } == 1 && dec in 1..2) s else s.replace(".", "")
        }
        else -> s
    }
    val d = s.toDoubleOrNull() ?: return null
    // Rounds to whole kuruş, e.g. "1.234,50" → 123450.
    return (d * 100).roundToLong()
}

/**
 * Gives an empty field for zero and drops a trailing ",00", so 25000 → "250".
 */
fun moneyInput(k: Long): String =
    if (k == 0L) "" else money(k).let { if (it.endsWith(",00")) it.dropLast(3) else it }

// ---------------- Zaman ----------------
fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis())
fun dayOf(ts: Long): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(ts)
fun showDate(ts: Long): String = SimpleDateFormat("d MMM yyyy", TR).format(ts)
fun showDateTime(ts: Long): String = SimpleDateFormat("d MMM yyyy HH:mm", TR).format(ts)

/**
 * Gives "Bugün" or "Yarın" for today or tomorrow, and otherwise a short Turkish day label. If
 * parsing fails, the input is returned unchanged.
 */
fun showDay(ymd: String): String = runCatching {
    val d = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd)!!
    val tom = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(System.currentTimeMillis() + 86_400_000)
    when (ymd) {
        today() -> "Bugün"
        tom -> "Yarın"
        else -> SimpleDateFormat("d MMM EEE", TR).format(d)
    }
}.getOrDefault(ymd)

// Dönem başlangıcı: 0=gün,1=hafta(Pzt),2=ay,3=yıl
fun startOf(period: Int): Long {
    val c = Calendar.getInstance(TR)
    c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0)
    c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0)
    when (period) {
        // If the Monday that was set lies after now, it steps back one week, so the start is never
        // in the future.
        1 -> { c.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY); if (c.timeInMillis > System.currentTimeMillis()) c.add(Calendar.WEEK_OF_YEAR, -1) }
        2 -> c.set(Calendar.DAY_OF_MONTH, 1)
        3 -> c.set(Calendar.DAY_OF_YEAR, 1)
    }
    return c.timeInMillis
}

// ---------------- Stok ----------------
fun AppState.stock(pid: String, loc: String): Int =
    moves.sumOf { m ->
        if (m.pid != pid) 0 else (if (m.to == loc) m.qty else 0) - (if (m.from == loc) m.qty else 0)
    }

// Ürün başına (dükkan, depo) stok — tek geçiş
fun AppState.stockAll(): Map<String, Pair<Int, Int>> {
    // Maps each product id to [shop, store]. A move from shop to store lowers index 0 and raises
    // index 1. Products with no moves are absent.
    val m = HashMap<String, IntArray>()
    for (mv in moves) {
        val s = m.getOrPut(mv.pid) { IntArray(2) }
        if (mv.to == SHOP) s[0] += mv.qty
        if (mv.from == SHOP) s[0] -= mv.qty
        if (mv.to == STORE) s[1] += mv.qty
        if (mv.from == STORE) s[1] -= mv.qty
    }
    return m.mapValues { (it.value[0] to it.value[1]) }
}

fun AppState.product(id: String): Product? = products.firstOrNull { it.id == id }

fun kindName(k: String) = when (k) {
    "sale" -> "Satış"
    "return" -> "İade"
    "cancel" -> "Satış iptali"
    "in" -> "Mal girişi"
    "transfer" -> "Transfer"
    "fix" -> "Sayım düzeltme"
    else -> k
}

// ---------------- Satış hesabı (iskonto önce, KDV sonra; tam sayı) ----------------
fun SaleItem.line(): Line {
    val gross = price * qty
    val disc = (gross * disc / 100.0).roundToLong()
    val net = gross - disc
    // The net price includes VAT, so base = net / (1 + vat/100). For example, 11800 at 20% gives
    // base 9833 and VAT 1967. The last field is the unit price without VAT in lira (98.33).
    val base = (net / (1 + vat / 100.0)).roundToLong()
    return Line(gross, disc, net, base, net - base, (price / (1 + vat / 100.0)) / 100.0)
}

fun Sale.totals(): Totals {
    val ls = items.map { it to it.line() }
    // Her kalem için iskontoyu matraha (KDV'siz) indir, kalem bazında yuvarla.
    var discBase = 0L
    // Takes the VAT-free share of each item's discount, rounded per item, and adds it back to base
    // to get the base before discount.
    for ((it, l) in ls) discBase += (l.disc / (1 + it.vat / 100.0)).roundToLong()
    var base = 0L
    for ((_, l) in ls) base += l.base
    // Sums the VAT amounts per rate, with rates sorted in ascending order.
    val grouped = ls.groupBy { it.first.vat }
        .mapValues { (_, rows) -> rows.sumOf { it.second.vatAmt } }
        .toSortedMap()
    return Totals(
        base + discBase,
        discBase,
        base,
        grouped,
        grouped.values.sum(),
        ls.sumOf { it.second.net },
        items.sumOf { it.cost * it.qty },
    )
}

// ---------------- Sayıyı Türkçe yazıya çevir ----------------
private val ONES = listOf("", "Bir", "İki", "Üç", "Dört", "Beş", "Altı", "Yedi", "Sekiz", "Dokuz")
private val TENS = listOf("", "On", "Yirmi", "Otuz", "Kırk", "Elli", "Altmış", "Yetmiş", "Seksen", "Doksan")
private val BIG = listOf("", "Bin", "Milyon", "Milyar", "Trilyon")

/**
 * Spells out 0–999 without spaces, e.g. 345 → "ÜçYüzKırkBeş". One hundred is "Yüz", not "BirYüz".
 */
private fun three(n: Int): String {
    val h = n / 100; val t = (n / 10) % 10; val o = n % 10
    val s = when (h) {
        0 -> ""
        1 -> "Yüz"
        else -> ONES[h] + "Yüz"
    }
    return s + TENS[t] + ONES[o]
}

fun words(n: Long): String {
    if (n == 0L) return "Sıfır"
    val parts = ArrayList<String>()
    var x = n; var i = 0
    while (x > 0) {
        val g = (x % 1000).toInt()
        if (g > 0) {
            // A lone thousand is "Bin" and not "BirBin", so 1001 → "BinBir". Groups go up to BIG's
            // last entry.
            val w = if (i == 1 && g == 1) "" else three(g)
            parts.add(w + BIG[i])
        }
        x /= 1000; i++
    }
    return parts.reversed().joinToString("")
}

fun inWords(k: Long): String {
    // For example, 12345 → "YüzYirmiÜçTL KırkBeşKr". The kuruş part is left out when it is zero.
    val l = k / 100; val kr = k % 100
    return words(l) + "TL" + (if (kr != 0L) " " + words(kr) + "Kr" else "")
}
