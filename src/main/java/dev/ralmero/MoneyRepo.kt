/*
 * Keeps all money records in memory in Compose state lists, so screens reading them recompose on
 * each change. ensure loads the stored MoneyData once per process; every mutator then changes a
 * list and immediately saves the whole snapshot through MoneyStore. Records are matched by id, and
 * deletion or closing writes a timestamp instead of removing the entry.
 */
package dev.ralmero

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.util.UUID

object MoneyRepo {
    val spends = mutableStateListOf<Spend>()
    val jars = mutableStateListOf<Jar>()
    val jarOps = mutableStateListOf<JarOp>()
    val loans = mutableStateListOf<Loan>()
    var aiText by mutableStateOf("")
    var aiAt by mutableStateOf(0L)

    /**
     * Set only after a full load, so later ensure calls return at once and never overwrite edits
     * made in memory.
     */
    private var loaded = false
    fun ensure(ctx: Context) {
        if (loaded) return
        val d = MoneyStore.load(ctx)
        // Each list is cleared before filling, so the loaded data replaces whatever was already in
        // the list rather than adding to it.
        spends.clear(); spends.addAll(d.spends)
        jars.clear(); jars.addAll(d.jars)
        jarOps.clear(); jarOps.addAll(d.jarOps)
        loans.clear(); loans.addAll(d.loans)
        aiText = d.aiText; aiAt = d.aiAt
        loaded = true
    }

    /**
     * Copies each list with toList so the saved MoneyData is a snapshot of the current contents.
     */
    private fun persist(ctx: Context) = MoneyStore.save(
        ctx, MoneyData(spends.toList(), jars.toList(), jarOps.toList(), loans.toList(), aiText, aiAt))

    /* ---- расходы ---- */
    fun addSpend(ctx: Context, kop: Long, cat: String, at: Long, note: String? = null,
                 plan: Boolean = false, loanId: String? = null): Spend {
        ensure(ctx)
        val s = Spend(UUID.randomUUID().toString(), kop, cat, at, note, plan, loanId)
        spends.add(s); persist(ctx); return s
    }
    fun replaceSpend(ctx: Context, s: Spend) {
        // An id that is not found is silently ignored, and nothing is saved then.
        val i = spends.indexOfFirst { it.id == s.id }
        if (i >= 0) { spends[i] = s; persist(ctx) }
    }
    /**
     * Soft delete: the spend stays in the list with deletedAt set.
     */
    fun trashSpend(ctx: Context, s: Spend) = replaceSpend(ctx, s.copy(deletedAt = System.currentTimeMillis()))
    fun confirmPlan(ctx: Context, s: Spend, kop: Long = s.kop,
                    at: Long = System.currentTimeMillis()) =
        replaceSpend(ctx, s.copy(kop = kop, at = at, plan = false))

    /* ---- копилки ---- */
    fun addJar(ctx: Context, title: String, goalKop: Long, untilDay: String?): Jar {
        ensure(ctx)
        val j = Jar(UUID.randomUUID().toString(), title.trim(), goalKop, untilDay)
        jars.add(j); persist(ctx); return j
    }
    fun jarMove(ctx: Context, jar: Jar, kop: Long, note: String? = null) {
        ensure(ctx)
        jarOps.add(JarOp(UUID.randomUUID().toString(), jar.id, kop, note = note)); persist(ctx)
    }
    /**
     * Signed total of all operations for the jar; the jar itself stores no balance.
     */
    fun jarSum(jarId: String): Long = jarOps.filter { it.jarId == jarId }.sumOf { it.kop }
    fun closeJar(ctx: Context, jar: Jar) {
        val i = jars.indexOfFirst { it.id == jar.id }
        if (i >= 0) { jars[i] = jar.copy(closedAt = System.currentTimeMillis()); persist(ctx) }
    }

    /* ---- кредиты ---- */
    fun addLoan(ctx: Context, loan: Loan): Loan { ensure(ctx); loans.add(loan); persist(ctx); return loan }
    fun replaceLoan(ctx: Context, loan: Loan) {
        val i = loans.indexOfFirst { it.id == loan.id }
        if (i >= 0) { loans[i] = loan; persist(ctx) }
    }
    fun closeLoan(ctx: Context, loan: Loan) = replaceLoan(ctx, loan.copy(closedAt = System.currentTimeMillis()))

    /* ---- AI-кэш ---- */
    fun setAi(ctx: Context, text: String) {
        // aiAt records when the cached text was set, and the text and time are saved with the rest
        // of the data.
        aiText = text; aiAt = System.currentTimeMillis(); persist(ctx)
    }

}
