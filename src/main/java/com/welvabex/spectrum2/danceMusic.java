/*
 * Samples the microphone and turns its loudness into colour commands for the bulbs. The
 * constructor sizes an AudioRecord to the minimum buffer for 8 kHz mono 16-bit input. run() reads
 * a buffer, reduces it to a level from 0 to 11, picks the colour for that level and sends a
 * BLE_CMD_DANCE packet roughly every 150 ms. exit() only clears isRun. The loop then finishes its
 * current pass, waits one second, and stops and releases the recorder.
 */
package com.welvabex.spectrum2;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;

public class danceMusic extends Thread{

    private Handler handler=null;
    private boolean isRun;
    private AudioRecord ar;
    private int bs;
    private static int SAMPLE_RATE_IN_HZ = 8000;   
    
    /**
     * The three tables are indexed by the same level, so each must keep twelve entries to match
     * the 0..11 clamp.
     */
    private int r[]={200,100,50,0,180,120,60,0,50,100,200,255};
    private int g[]={238,100,50,0,200,210,240,255,200,150,50,0};
    private int b[]={180,210,220,255,180,120,60,0,200,150,50,0};
        
    
    public danceMusic() {
        isRun = true;
        bs = AudioRecord.getMinBufferSize(SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        ar = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bs);
    }
    public Handler getHandler(){
        return handler;
    }
    
    public void run() {
    	byte[] bts = new byte[bs];
        super.run();    
        ar.startRecording();
        while (isRun) {
        	int read = ar.read(bts, 0, bs);
       
            int v = 0;
            for (int i = 0; i < bts.length; i++) {
                // The sum covers every byte of the buffer, not every 16-bit sample. For example,
                // with read=1000 and v=3,000,000 the level is 3,000,000/100,000 - 20 = 10, which
                // gives r=200, g=50, b=0.
                v += (bts[i] * bts[i]);
            }
            // Map the recorded energy to a colour level 0..11
            int l = (int) (v / (100.0F * read) - 20.0F);
            if (l < 0)
                l = 0;
            else if (l > 11)
                l = 11;               
            
            SetLight(l);
            
            try
            {
            	Thread.sleep(150);
            } catch (InterruptedException e) {
				e.printStackTrace();
			} 
        }
        try
         {
         	Thread.sleep(1000);
         }catch(InterruptedException e1){
        	e1.printStackTrace();
         }
        ar.stop();
        ar.release();
       
    }

    private void SetLight(int l){
    	// Bytes 4 to 6 are replaced with the colour. The checksum adds bytes 2 to 10 as signed
    	// Java bytes, and masking with 0xff keeps the low eight bits of the sum regardless of
    	// sign.
    	byte[] color={0x0f,0x0a,0x0d,0,(byte) 0xff,0x05,0x54,(byte) 200,0x01,0,0,0,-1,-1};
    	color[4]=(byte) r[l];
    	color[5]=(byte) g[l];
    	color[6]=(byte) b[l];    	
		// checksum over bytes 2..10
		int chs=1;
		for(int i=2;i<11;i++)
			chs+=color[i];   
		color[11]=(byte) (chs&0xff);    
        config.SendMsg(null, config.BLE_CMD_DANCE, color);
    }
    
    public void exit() {
        isRun = false;
    }

}
