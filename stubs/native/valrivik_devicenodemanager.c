/*
 * Stand-in for the board's native library libvalrivik_devicenodemanager and the device nodes
 * behind it: FM radio, ACC line, shake sensor, forced USB device mode and Ethernet (see board.h).
 * The node acc has no setter: the board writes it.
 */
#include "board.h"

BOARD_COMMON(Java_com_valrivik_devicenode_DeviceNodeManager, "devicenodeSyncCallback",
             "devicenodeModeReceived")

#define SETTER(name, node)                                                                         \
    JNIEXPORT jboolean JNICALL Java_com_valrivik_devicenode_DeviceNodeManager_native_1set##name(   \
        JNIEnv *env, jobject thiz, jint value)                                                     \
    {                                                                                              \
        return board_set(env, thiz, node, value);                                                  \
    }

#define GETTER(name, node)                                                                         \
    JNIEXPORT jint JNICALL Java_com_valrivik_devicenode_DeviceNodeManager_native_1get##name(       \
        JNIEnv *env, jobject thiz)                                                                 \
    {                                                                                              \
        return board_query(env, node);                                                             \
    }

SETTER(FmOnStatus, "fm_on")
GETTER(FmOnStatus, "fm_on")
SETTER(FmHzStatus, "fm_freq")
GETTER(FmHzStatus, "fm_freq")
SETTER(FmMuteStatus, "fm_mute")
GETTER(FmMuteStatus, "fm_mute")
GETTER(AccStatus, "acc")
SETTER(ShakeStatus, "shake")
GETTER(ShakeStatus, "shake")
SETTER(ShakeDebounce, "shake_debounce")
GETTER(ShakeDebounce, "shake_debounce")
SETTER(ShakeLevel, "shake_level")
GETTER(ShakeLevel, "shake_level")
SETTER(ForceUsbDeviceStatus, "force_usb")
GETTER(ForceUsbDeviceStatus, "force_usb")
SETTER(EthNetStatus, "ethnet")
GETTER(EthNetStatus, "ethnet")
