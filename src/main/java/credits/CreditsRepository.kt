package credits

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import app.billing.BillingProducts

/** Credits bought in packs: one row per purchase token. */
class CreditsRepository(context: Context) : SQLiteOpenHelper(context, "credits.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE credit_purchases (token TEXT PRIMARY KEY, product_id TEXT NOT NULL, order_id TEXT, credits INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun <T> runInTransaction(block: () -> T): T {
        val db = writableDatabase
        db.beginTransaction()
        try {
            return block().also { db.setTransactionSuccessful() }
        } finally {
            db.endTransaction()
        }
    }

    companion object {
        /** Credits a product gives: 0 when it is no credit pack. */
        fun creditsForProduct(productId: String): Int = BillingProducts.creditPacks[productId] ?: 0
    }
}

enum class CreditsSaveResult { SAVED, ALREADY_SAVED, FAILED }

/** Saves a pack's credits once per purchase token. */
class CreditsSaveRequest(
    private val repository: CreditsRepository,
    private val productId: String,
    private val token: String?,
    private val orderId: String?,
    private val kind: Int,
) : () -> CreditsSaveResult {
    override fun invoke(): CreditsSaveResult {
        val values = ContentValues()
        values.put("token", token ?: return CreditsSaveResult.FAILED)
        values.put("product_id", productId)
        values.put("order_id", orderId)
        values.put("credits", CreditsRepository.creditsForProduct(productId))
        return try {
            val row = repository.writableDatabase.insertWithOnConflict("credit_purchases", null, values, SQLiteDatabase.CONFLICT_IGNORE)
            if (row == -1L) CreditsSaveResult.ALREADY_SAVED else CreditsSaveResult.SAVED
        } catch (e: SQLException) {
            CreditsSaveResult.FAILED
        }
    }
}
