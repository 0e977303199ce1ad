/*
 * Process-wide singleton that keeps the last reported connection state for each device id behind
 * one lock. updateState records a state and broadcasts "camera_status_change" with the device id
 * and whether the state differed from before. The readers treat an unrecorded id as state 6.
 * initDeviceStateCenter must run before updateState or the message lookups, because both use the
 * stored context.
 */
package com.soldavio.lianya.DataCenter;

import android.content.Context;
import android.content.Intent;

import com.soldavio.lianya.R;

import java.util.HashMap;
import java.util.Map;

import object.p2pipcam.utils.LuLog;

public class LuDeviceStateCenter
{
    private static final String TAG = "LuDeviceStateCenter";
    // 单例模式
    private static final LuDeviceStateCenter g_devStateCenter = new LuDeviceStateCenter( );
    public static LuDeviceStateCenter getInstance( ) { return g_devStateCenter; }

    // 状态列表
    private Map<String, Integer> stateByDevIDDictM = new HashMap<String, Integer>( );
    // 线程保护锁
    private Object m_Lock = new Object( );
    // 上下文
    Context m_context = null;

    /**
     * @fn initDeviceStateCenter
     *
     * @param context 上下文
     */
    public void initDeviceStateCenter( Context context )
    {
        // The context is used for sendBroadcast and for getString; until this is called it is
        // null, and those calls would throw NullPointerException.
        m_context = context;
    }

    /**
     * @fn updateState
     * @brief  功能：更新一个设备的状态，并发送广播通知界面状态是否发生变化
     *
     * @param state 状态值
     * @param devId 设备id
     */
    public void updateState ( final int state, String devId )
    {
        synchronized ( m_Lock )
        {
            // 未记录的设备按状态 6 处理
            int curState = ( stateByDevIDDictM.containsKey( devId ) ? stateByDevIDDictM.get( devId ) : 6 );
            stateByDevIDDictM.put( devId , state );

            Intent intent = new Intent( );
            intent.setAction( "camera_status_change" );
            intent.putExtra( "devid" , devId );
            // Repeating the same state still sends a broadcast, but with "changed" false, so
            // receivers can skip a redraw.
            intent.putExtra( "changed" , curState != state );
            // The broadcast is sent while the lock is still held, so the recorded state and the
            // notice go out in the same order as the updates.
            m_context.sendBroadcast( intent );

            LuLog.d( TAG , devId + "....................state update......." + state );
        }
    }

    /**
     * @fn resetState
     * @brief  功能：重置指定设备的状态
     *
     * @param devId 需重置的设备的id
     */
    public void resetState ( String devId )
    {
        synchronized ( m_Lock )
        {
            // After removal the device reads as state 6 again, the same as a device that was never
            // reported.
            stateByDevIDDictM.remove( devId );
        }

    }

    // 重置全部设备的状态
    public void resetState ( )
    {
        synchronized ( m_Lock )
        {
            stateByDevIDDictM.clear( );
        }
    }

    public boolean isOnlineForDevID ( String devId )
    {
        synchronized ( m_Lock )
        {
            int stateNum = ( ( stateByDevIDDictM.containsKey( devId ) ) ? stateByDevIDDictM.get( devId ) : 6 );
            // Only states 2, 9 and 10 count as online; an unrecorded device, read as 6, is
            // offline.
            return ( ( stateNum == 2 ) || ( stateNum == 9 ) || ( stateNum == 10 ) );
        }
    }

    public int stateForDevID ( String devId )
    {
        synchronized ( m_Lock )
        {
            return ( ( stateByDevIDDictM.containsKey( devId ) ) ? stateByDevIDDictM.get( devId ) : 6 );
        }
    }

    /**
     * Works through stateForDevID, so an unrecorded device yields the text for state 6, which is
     * offline.
     */
    public String errorForDevid ( String devId ) { return errorForState( stateForDevID( devId )) ; }

    public String errorForState ( int state )
    {
        // Mapping used by errorForState: 0 gives connecting, 2 online, 5 invalid id and 9 invalid
        // password. States 1, 3, 4, 6 and 7, and any value without a case such as 8 or 10, give
        // the offline text.
        switch ( state )
        {
            case 0:
                return m_context.getString( R.string.global_connecting );
            case 1:
                return m_context.getString( R.string.global_offline );
            case 2:
                return m_context.getString( R.string.global_online );
            case 3:
                return m_context.getString( R.string.global_offline );
            case 4:
                return m_context.getString( R.string.global_offline );
            case 5:
                return m_context.getString( R.string.global_invalid_id );
            case 6:
                return m_context.getString( R.string.global_offline );
            case 7:
                return m_context.getString( R.string.global_offline );
            case 9:
                return m_context.getString( R.string.global_invalid_pwd );
            default:
                return m_context.getString( R.string.global_offline );
        }
    }
}
