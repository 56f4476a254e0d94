/*
 * Binds PhotoFile entries to a RecyclerView and picks the view type from the path. An empty path
 * gets a separator row, and any other path gets a photo cell with a thumbnail and a mark that
 * shows while selected is true. A tap reports the cell's current position to the listener, which
 * must change selected and refresh the grid. The adapter only reads the list and never changes it.
 */
package duplicate.photos.cleaner.app.core.adapter

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.photo.similar.finder.core.feature.model.PhotoFile
import app.photo.similar.finder.core.feature.image.PhotoUtils
import com.systembooster.duplicatephotoscleaner.R

/** The grid: a cell per photo, with its selection mark, and a row per separator (empty path). */
class PhotoAdapter(
    private val context: Context,
    private val list: List<PhotoFile>,
    private val listener: OnItemSelectListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    interface OnItemSelectListener {
        fun toggleItemSelection(position: Int)
    }

    class PhotoHolder(view: View) : RecyclerView.ViewHolder(view) {
        val image: ImageView = view.findViewById(R.id.item_photo_img)
        val mark: View = view.findViewById(R.id.item_photo_mark)
    }

    class SeparatorHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun getItemCount() = list.size

    /**
     * A null path also counts as a separator, because TextUtils.isEmpty treats null as empty.
     */
    override fun getItemViewType(position: Int) = if (TextUtils.isEmpty(list[position].path)) SEPARATOR else PHOTO

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(context)
        if (viewType == SEPARATOR) {
            return SeparatorHolder(inflater.inflate(R.layout.item_separator, parent, false))
        }
        val holder = PhotoHolder(inflater.inflate(R.layout.item_photo, parent, false))
        holder.itemView.setOnClickListener {
            // The position is read when the click happens, not when the cell was bound, so items
            // inserted or removed since binding don't redirect the tap. NO_POSITION, for an item
            // being removed, is ignored.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                listener.toggleItemSelection(position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is PhotoHolder) {
            val photo = list[position]
            // The file is decoded on every bind, at the largest power-of-two sample that keeps the
            // longest side at or above 160 pixels. For example, a 4000-pixel side gets sample 16
            // and 250 pixels. An unreadable file gives null, which leaves the cell empty.
            holder.image.setImageBitmap(PhotoUtils.decodeBitmap(photo.path, THUMB_SIZE, 0))
            holder.mark.visibility = if (photo.selected) View.VISIBLE else View.GONE
        }
    }

    companion object {
        const val PHOTO = 0
        const val SEPARATOR = 1
        const val THUMB_SIZE = 160
    }
}
