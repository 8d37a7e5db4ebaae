/*
 * An adapter that puts each string into the txt view of list_single. On every row it either sets
 * the Bluetooth-on icon or hides the image.
 */
package it.fenrazo.lemon;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

/**
 * Rows of plain strings; type "BT" marks each row with the Bluetooth icon.
 */
public class CustomList extends ArrayAdapter<String> {

	private String tipo;

	public CustomList(Activity context, String[] voci, String tipo) {
		super(context, R.layout.list_single, R.id.txt, voci);
		this.tipo = tipo;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View riga = super.getView(position, convertView, parent);
		ImageView img = riga.findViewById(R.id.img);
		// tipo must not be null because equals is called on it. Any value other than "BT" hides
		// the image on every row.
		if (tipo.equals("BT"))
			img.setImageResource(R.drawable.icov2_bton);
		else
			img.setVisibility(View.GONE);
		return riga;
	}
}
