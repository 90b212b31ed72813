package dorreren.me;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Rows of the devices screen over ChatService's map of the account's devices, keyed by device id.
 * The rows are rebuilt from the map by createList; a long press goes to DevicesFragment.
 */
public class DevicesAdapter extends RecyclerView.Adapter<DevicesAdapter.DeviceHolder> {

    private final Map<Integer, Device> devices;
    private final List<Device> list = new ArrayList<>();
    private DevicesFragment fragment;

    public DevicesAdapter(Map<Integer, Device> devices) {
        this.devices = devices;
    }

    public void setFragment(DevicesFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Rebuilds the rows from the map, ordered by device id.
     */
    public void createList() {
        list.clear();
        list.addAll(devices.values());
        Collections.sort(list, (a, b) -> Integer.compare(a.getDeviceId(), b.getDeviceId()));
    }

    /**
     * A device already in the map keeps its entry, so its name and state stay.
     */
    public void addDevice(Device device) {
        if (!devices.containsKey(device.getDeviceId())) {
            devices.put(device.getDeviceId(), device);
        }
        createList();
    }

    public void deleteDevice(int deviceId) {
        devices.remove(deviceId);
        createList();
    }

    /**
     * Returns null for an unknown device id.
     */
    public Device getDevice(int deviceId) {
        return devices.get(deviceId);
    }

    @Override
    public DeviceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false);
        return new DeviceHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceHolder holder, int position) {
        final Device device = list.get(position);
        String name = device.getName();
        if (name == null || name.isEmpty()) {
            name = "#" + device.getDeviceId();
        }
        holder.name.setText(name);

        View v = holder.itemView;
        StringBuilder state = new StringBuilder();
        if (device.isCurrentDevice()) {
            state.append(v.getContext().getString(R.string.thisDevice));
        } else {
            state.append(v.getContext().getString(device.isOnline() ? R.string.contactOnline : R.string.contactOffline));
        }
        if (device.isBlocked()) {
            state.append(", ").append(v.getContext().getString(R.string.deviceLocked));
        }
        holder.state.setText(state);

        v.setOnLongClickListener(view -> {
            if (fragment != null) {
                fragment.onLongItemClick(device);
            }
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class DeviceHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView state;

        DeviceHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.deviceName);
            state = itemView.findViewById(R.id.deviceState);
        }
    }
}
