/*
 * Turns each FileList into a row inflated from R.layout.filelist_row, with the thumbnail in an
 * image view and the display name as centred bold text. A row view handed back by the list is
 * reused instead of inflating a new one.
 */
package jp.peldeno.maplerecorder;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/*
	機能概要->	：ファイル一覧リスト用Adapter
*/

public class FileListAdapter extends ArrayAdapter<FileList> {
    private LayoutInflater layoutInflater_;

    public FileListAdapter(Context context, int textViewResourceId, List<FileList> objects) {
        super(context, textViewResourceId, objects);
        layoutInflater_ = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FileList item = this.getItem(position);
        if (null == convertView) {
            // Inflated with no parent, so the row is built only when no recycled view is supplied.
            convertView = layoutInflater_.inflate(R.layout.filelist_row, null);
        }
        ImageView  iv = (ImageView)convertView.findViewById(R.id.imageFileThumb);
        // A null bitmap clears the image, so a reused row never keeps the previous item's
        // thumbnail.
        iv.setImageBitmap(item.getImageData());
        TextView textview = (TextView)convertView.findViewById(R.id.textFileName);
        // Gravity and typeface are set on every call, so recycled rows always look the same.
        textview.setGravity(Gravity.CENTER);
        textview.setTypeface(Typeface.DEFAULT_BOLD);
        textview.setText(item.getDisplayName());
        return convertView;
    }
}
