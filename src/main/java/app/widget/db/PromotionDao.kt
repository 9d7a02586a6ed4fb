/*
 * Declares Room queries for Promotion rows: all, by id, or those active at a given time, with
 * single and batch insert and update.
 */
package app.widget.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import app.entity.Promotion

@Dao
interface PromotionDao {
    @Query("select * from Promotion")
    fun getAllPromotions(): List<Promotion>

    @Query("select * from Promotion where id = :id")
    fun getPromotionById(id: Long): Promotion?

    @Insert
    fun insertPromotions(promotions: List<Promotion>)

    @Update
    fun updatePromotion(promotion: Promotion)

    @Update
    fun updatePromotions(promotions: List<Promotion>)

    @Query("select * from Promotion where maxTime > :currentTime AND minTime < :currentTime")
    fun getActivePromotions(currentTime: Long): List<Promotion>
}
