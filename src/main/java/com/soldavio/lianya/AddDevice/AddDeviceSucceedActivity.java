/*
 * Final step of adding a device. It reads the device id from the "devid" extra and shows it, and
 * it prefills the alias field from the camera record held by BridgeService. When the next button
 * is pressed, it saves the alias on a worker thread and then returns result 1 to the caller on the
 * UI thread.
 */
package com.soldavio.lianya.AddDevice;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soldavio.lianya.DataCenter.BridgeService;
import com.soldavio.lianya.LuBasicActivity;
import com.soldavio.lianya.R;

import object.p2pipcam.bean.CameraParamsBean;
import object.p2pipcam.utils.LuLog;
import object.p2pipcam.utils.LuUtil;

public class AddDeviceSucceedActivity extends LuBasicActivity implements View.OnClickListener
{

    private static final String TAG = "AddDeviceFailedActivity";
    String mBindedDevid = null;
    EditText et_alias = null;

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        this.setContentView( R.layout.add_device_succeed );
        applayCustomActionBar( getString( R.string.lianya_add_guide_title ) );
        LuUtil.translucentStatusBar( this ,true);

        mBindedDevid = getIntent( ).getStringExtra( "devid" );

        this.initView( );
        this.initListener( );
    }

    @Override
    public void willReturnBack ( )
    {
        // Result code 1 tells the calling screen that this step finished; both the back path and a
        // saved alias end here.
        setResult( 1 );
        finish( );
    }

    private void initView ( ) { }

    private void initListener ( )
    {
        findViewById( R.id.next_btn ).setOnClickListener( this );

        et_alias = (EditText) findViewById( R.id.et_alias );

        TextView tv_devid = (TextView) findViewById( R.id.tv_devid );
        tv_devid.setText( mBindedDevid );

        // The lookup may return null for an unknown id, and in that case the alias field stays
        // empty.
        CameraParamsBean cpb = BridgeService.mSelf.getCamera( mBindedDevid );
        if ( cpb != null )
        {
            // A stored name equal to the device id counts as "no custom name". For example, with
            // name "ABC123" and did "ABC123" the field is left blank rather than showing the id
            // twice.
            et_alias.setText( cpb.getName( ).equals( cpb.getDid( ) ) ? "" : cpb.getName( ) );
        }
    }

    @Override
    public void onClick ( View v )
    {
        if ( v.getId( ) == R.id.next_btn )
        {
            CameraParamsBean cpb = BridgeService.mSelf.getCamera( mBindedDevid );
            if ( cpb != null )
            {
                String alias = et_alias.getText( ).toString( ).trim( );
                final String finalAlias = ( ( alias.length( ) == 0 ) ? cpb.getDid( ) : alias );

                new Thread( new Runnable( )
                {
                    @Override
                    public void run ( )
                    {
                        // The camera is fetched again on the worker thread; if it is gone by then,
                        // nothing is saved, but the screen still closes.
                        CameraParamsBean cpb = BridgeService.mSelf.getCamera( mBindedDevid );
                        if ( cpb != null )
                        {
                            // The stored user and password are passed back unchanged, so only the
                            // name is meant to differ from the current record.
                            BridgeService.mSelf.updataCamera( mBindedDevid , finalAlias , mBindedDevid , cpb.getUser( ) , cpb.getPwd( ) );
                        }
                        // willReturnBack calls finish, so it is posted back to the UI thread after
                        // the save completes.
                        runOnUiThread( new Runnable( )
                        {
                            @Override public void run( )
                            {
                                willReturnBack( );
                            }
                        } );
                    }
                } ).start( );
            }
            else
            {
                // With no camera record, nothing is saved and the screen stays open.
                LuLog.e( TAG , "dev:" + mBindedDevid + " cpb is null" );
            }
        }
    }
}
