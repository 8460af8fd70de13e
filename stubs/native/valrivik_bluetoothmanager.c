/*
 * Stand-in for the board's native library libvalrivik_bluetoothmanager and the Bluetooth module
 * behind it (see board.h). The mode is kept in the node bt_mode.
 */
#include "board.h"

BOARD_COMMON(Java_com_valrivik_bluetooth_BluetoothManager, "bluetoothSyncCallback",
             "bluetoothModeReceived")

JNIEXPORT jboolean JNICALL Java_com_valrivik_bluetooth_BluetoothManager_native_1setBluetoothMode(
    JNIEnv *env, jobject thiz, jint mode)
{
    return board_set(env, thiz, "bt_mode", mode);
}

JNIEXPORT jint JNICALL Java_com_valrivik_bluetooth_BluetoothManager_native_1getBluetoothMode(
    JNIEnv *env, jobject thiz)
{
    return board_query(env, "bt_mode");
}
