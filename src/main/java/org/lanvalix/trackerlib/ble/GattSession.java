/*
 * Manages one GATT connection's chosen service and its pair of characteristics, one for writing
 * and one for notifications. setup must run before the other methods, because it stores the gatt
 * and picks the pair from the service type name. enableNotifications turns on notifications
 * locally and writes the configuration descriptor. That write's completion is what lets BleManager
 * start the protocol handler. Writes go out either at once or after blocking for a delay, and the
 * delayed value is kept so it can be written again.
 */
package org.lanvalix.trackerlib.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

import org.lanvalix.trackerlib.protocol2.BleProtocolConstants;

/**
 * 管理單一 GATT 連線與特徵讀寫。
 */
public final class GattSession {

    /**
     * The device address this session was created for.
     */
    public String address;
    /** The Client Characteristic Configuration descriptor, which turns notifications on. */
    private static final UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private BluetoothGatt gatt;
    private BluetoothGattService service;
    /**
     * Stays empty until setup. A type equal to neither name leaves both characteristics null.
     */
    private String serviceType = "";
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Set only by writeValueAfterDelay, and written again by resendPendingValue.
     */
    private byte[] pendingValue;

    public GattSession(String address) {
        this.address = address;
    }

    public final void enableNotifications() {
        try {
            // Any exception is caught and printed. In that case no descriptor is written and
            // onDescriptorWrite never fires.
            boolean notificationSet = this.gatt.setCharacteristicNotification(this.notifyCharacteristic, true);
            // Both flags are read from the characteristic's property bitmask.
            boolean canIndicate = (this.notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0;
            boolean canNotify = (this.notifyCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0;

            if (notificationSet) {
                List<BluetoothGattDescriptor> listDescriptor = this.notifyCharacteristic.getDescriptors();
                if (listDescriptor != null && listDescriptor.size() > 0) {
                    for (BluetoothGattDescriptor descriptor : listDescriptor) {
                        // Android takes one descriptor write at a time, and each completed write
                        // starts the handler, so only the configuration descriptor is written.
                        if (!clientConfigUuid.equals(descriptor.getUuid())) {
                            continue;
                        }
                        if (canIndicate) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        }
                        // When a characteristic supports both indication and notification, this
                        // later setValue wins, so notification is enabled.
                        if (canNotify) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                        this.gatt.writeDescriptor(descriptor);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void setup(BluetoothGatt gatt, BluetoothGattService service, String type) {
        this.gatt = gatt;
        this.service = service;
        this.serviceType = type;
        // The name constants choose which pair of characteristic UUIDs is looked up in the
        // service.
        if (this.serviceType.equals(BleProtocolConstants.secondaryName)) {
            this.characteristic = service.getCharacteristic(BleProtocolConstants.customWriteUuid);
            this.notifyCharacteristic = service.getCharacteristic(BleProtocolConstants.customNotifyUuid);
        }
        if (this.serviceType.equals(BleProtocolConstants.primaryName)) {
            this.characteristic = service.getCharacteristic(BleProtocolConstants.characteristicUuidFfe9);
            this.notifyCharacteristic = service.getCharacteristic(BleProtocolConstants.characteristicUuidFfe4);
        }
    }

    public final void writeValue(byte[] value) {
        // If setValue returns false, nothing is sent. A write that is sent completes later through
        // onCharacteristicWrite.
        if (this.characteristic.setValue(value)) {
            this.gatt.writeCharacteristic(this.characteristic);
        }
    }

    public final void writeValueAfterDelay(byte[] value, long delayMillis) {
        this.pendingValue = value;
        try {
            // Blocks the calling thread for the delay. If the sleep is interrupted, the value is
            // still written.
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.characteristic.setValue(value)) {
            this.gatt.writeCharacteristic(this.characteristic);
        }
    }

    public final void resendPendingValue() {
        // Writes the value from the last writeValueAfterDelay call again.
        if (this.characteristic.setValue(this.pendingValue)) {
            this.gatt.writeCharacteristic(this.characteristic);
        }
    }
}
