/*
 * Fills a RecyclerView with Bluetooth devices, one row per device showing its name and address,
 * and tracks one highlighted row. Each ViewHolder turns a tap into an adapter position for
 * onItemSelected. That method moves the highlight by refreshing the old and new rows, then passes
 * the tapped device to the callback given at construction. onBindViewHolder compares each position
 * with selectedItem, so the highlight follows the data rather than the recycled views.
 */
package fenvedex.de.gertesteuerung.recyclerview;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fenvedex.de.gertesteuerung.R;
import fenvedex.de.tools.Consumer;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.ViewHolder> {
	private List<BluetoothDevice> devices;
	private Consumer<BluetoothDevice> onDeviceSelected;
	/**
	 * Index into devices of the highlighted row; -1 matches no position, so no row starts
	 * highlighted.
	 */
	private int selectedItem = -1;

	public DeviceListAdapter(List<BluetoothDevice> devices, Consumer<BluetoothDevice> onDeviceSelected) {
		this.devices = devices;
		this.onDeviceSelected = onDeviceSelected;
	}

	@Override
	public DeviceListAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.device_list_item, parent, false);
		return new ViewHolder((ConstraintLayout) view, DeviceListAdapter.this::onItemSelected);
	}

	@Override
	public void onBindViewHolder(DeviceListAdapter.ViewHolder holder, int position) {
		// A device with a null name shows a fallback string resource instead of blank text.
		if (devices.get(position).getName() == null) holder.name_str.setText(R.string.unnamed_device);
		else holder.name_str.setText(devices.get(position).getName());
		holder.mac_str.setText(devices.get(position).getAddress());
		holder.setSelected(position == selectedItem);
	}

	@Override
	public int getItemCount() {
		return devices.size();
	}

	private void onItemSelected(int position) {
		// A tap while a layout is pending has no position; it selects nothing.
		if (position == RecyclerView.NO_POSITION) return;
		int last = selectedItem;
		selectedItem = position;
		// Rebinding both rows clears the old highlight and draws the new one; on the first tap
		// last is still -1.
		notifyItemChanged(last);
		notifyItemChanged(selectedItem);
		onDeviceSelected.accept(devices.get(position));
	}

	static class ViewHolder extends RecyclerView.ViewHolder {
		private ConstraintLayout constraintLayout;
		private TextView name_str;
		private TextView mac_str;
		/**
		 * Colours from the inflated layout, saved before any highlight so setSelected(false) can
		 * restore them.
		 */
		int initial_name_str_color;
		int initial_mac_str_color;

		ViewHolder(ConstraintLayout view, Consumer<Integer> onClick) {
			super(view);
			// The position is read at tap time, because a recycled holder may show a different
			// row.
			view.setOnClickListener(v -> onClick.accept(getAdapterPosition()));

			constraintLayout = view;
			name_str = view.findViewById(R.id.name_str);
			mac_str = view.findViewById(R.id.mac_str);

			initial_name_str_color = name_str.getCurrentTextColor();
			initial_mac_str_color = mac_str.getCurrentTextColor();
		}

		void setSelected(boolean selected){
			if(selected){
				constraintLayout.setBackgroundResource(R.color.selected_device_background);
				name_str.setTextColor(Color.WHITE);
				mac_str.setTextColor(Color.WHITE);
			}else{
				constraintLayout.setBackgroundColor(Color.TRANSPARENT);
				name_str.setTextColor(initial_name_str_color);
				mac_str.setTextColor(initial_mac_str_color);
			}
		}
	}
}
