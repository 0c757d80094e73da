/*
 * Lists the saved presets and lets the user pick, rename or delete one. A tap reloads the chosen
 * Song, returns its JSON in the "preset" extra with RESULT_OK and finishes. A long press opens a
 * rename/delete menu. Each change writes through UkuleleApplication, after which reloadPresets
 * reads the whole list from storage again and swaps it into the adapter.
 */
package com.zalnetra.ukulele;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;

public class PresetActivity extends ListActivity{
	private PresetAdapter adapter;
	private Context context;
	
	private void reloadPresets(){
		// Rereads every preset file rather than editing the list in place, so the adapter mirrors
		// storage order, with the oldest modification first.
		List<Song> presets = UkuleleApplication.getInstance().loadPresets();
		
		adapter.setPresets(presets);
		adapter.notifyDataSetInvalidated();
	}
	
	private void renamePreset(final Song song){
		final EditText input = new EditText(context);
		
		// An unloaded song is filled from its JSON before its title prefills the input. A parse
		// failure is only printed, and the dialog still opens.
		if(!song.isLoaded()){
			try {
				song.reloadFromJson();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		input.setText(song.getTitle());
		
		new AlertDialog.Builder(context)
			.setTitle(R.string.preset_new_name)
			.setView(input)
			.setNegativeButton(android.R.string.cancel, null)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					try {
						String newName = input.getText().toString().trim();
						
						// A blank or whitespace-only name reopens the dialog for the same song,
						// and this repeats until a name is given or the user cancels.
						if(newName.length() == 0){
							renamePreset(song);
							return;
						} else {
							// An unchanged name returns without saving, and this early return also
							// skips the reload below.
							if(song.getTitle().equals(newName)){
								return;
							}
							
							song.setTitle(newName);
							// Saving rewrites the file named after createdAt, so the preset keeps
							// its identity, but its new modification time moves it to the end of
							// the list.
							UkuleleApplication.getInstance().savePreset(song);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					reloadPresets();
				}
			}).create().show();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		
		setContentView(R.layout.activity_preset);
		
		adapter = new PresetAdapter(UkuleleApplication.getInstance().loadPresets());
		
		TextView emptyView = new TextView(this);
		emptyView.setText(R.string.preset_empty);
		getListView().setEmptyView(emptyView);
		
		setListAdapter(adapter);
		
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// With no presets, position 0 is the placeholder row, which has no Song behind it.
				// Returning false leaves that long press unhandled.
				if(adapter.getPresetCount() == 0){
					return false;
				}
				
				String[] itemsString = {
						getString(R.string.preset_rename),
						getString(R.string.preset_delete)
				};
				
				final Song preset = adapter.getPreset(position);
				
				new AlertDialog.Builder(context)
					.setTitle(preset.getTitle())
					.setItems(itemsString, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(which == 0){
								renamePreset(preset);
							} else {
								UkuleleApplication.getInstance().deletePreset(preset);
							}
							
							// For a rename, this reload runs while the rename dialog is still
							// open, and the rename OK handler reloads again after saving.
							reloadPresets();
						}
					}).create().show();
				return true;
			}
		});
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
		if(adapter.getPresetCount() == 0) return;
		
		// Any exception here is printed, and the activity stays open with no result set.
		try {
			Song preset = adapter.getPreset(position);
			Intent intent = new Intent();
			
			preset.reloadFromJson();
			
			intent.putExtra("preset", preset.toJson().toString());
			setResult(RESULT_OK, intent);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.trackActivityStart(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		Analytics.trackActivityStop(this);
	}
	
	class PresetAdapter extends BaseAdapter{
		
		private List<Song> presets;
		
		public PresetAdapter(List<Song> presets) {
			this.presets = presets;
		}
		
		public int getPresetCount(){
			return presets.size();
		}
		
		public Song getPreset(int position){
			return presets.get(position);
		}
		
		public void setPresets(List<Song> presets) {
			this.presets = presets;
		}
	
		@Override
		public int getCount() {
			// Returns 1 for an empty list so that one placeholder row is drawn. getItem must not
			// be called for that row.
			if(presets.size() == 0){
				return 1;
			}
			return presets.size();
		}
	
		@Override
		public Object getItem(int position) {
			return getPreset(position);
		}
	
		@Override
		public long getItemId(int position) {
			return position;
		}
	
		@Override
		public View getView(int position, View layout, ViewGroup group) {
			PresetViewHolder holder;
			
			// Each new row is inflated once and keeps its two TextViews in a holder set as its
			// tag; recycled rows reuse that holder.
			if(layout == null){
				layout = getLayoutInflater().inflate(R.layout.listitem_preset, null);
				holder = new PresetViewHolder();
				holder.nameView = layout.findViewById(R.id.textView1);
				holder.dateView = layout.findViewById(R.id.textView2);
				layout.setTag(holder);
			} else {
				holder = (PresetViewHolder)layout.getTag();
			}
			
			if(presets.size() == 0){
				holder.nameView.setText(R.string.preset_empty);
				holder.dateView.setText("");
			} else {
				Song preset = getPreset(position);
				
				holder.nameView.setText(preset.getTitle());
				// createdAt is read as epoch milliseconds and formatted in the default locale's
				// date-time style.
				holder.dateView.setText(DateFormat.getDateTimeInstance().format(new Date(preset.getCreatedAt())));
			}
			
			return layout;
		}
	
		class PresetViewHolder{
			TextView nameView;
			TextView dateView;
		}
	}
}
