package app.catalog.json

import app.model.PageModel
import com.google.gson.annotations.SerializedName

data class TracksEntity(
    @SerializedName("data") val data: List<TrackEntity>,
    @SerializedName("paging") val paging: PagingEntity,
    @SerializedName("summary") val summary: SummaryEntity,
)

data class SummaryEntity(@SerializedName("total") val total: Int)

data class PagingEntity(@SerializedName("offset") val offset: Int) {
    companion object {
        /**
         * A page of count items at paging.offset has a next page while it ends before the total.
         */
        fun toPageModel(count: Int, paging: PagingEntity, summary: SummaryEntity) =
            PageModel(count > 0 && paging.offset + count < summary.total, paging.offset + count)
    }
}
