/*
 * Starts an AudioRecord and, only if it then reports the recording state, runs a background thread
 * named spinjam-live-pcm built from a CallbackRunnable over this capture. stop clears isRecording
 * and waits up to one second for that thread to end.
 */
package app.audio2;

import android.media.AudioRecord;

import app.network.CallbackRunnable;

/**
 * Captures live PCM from an {@link AudioRecord} on a background thread.
 */
public final class AudioCapture {
    public final AudioRecord recorder;
    public final kotlin.jvm.functions.Function1 dataSink;
    public final kotlin.jvm.functions.Function1 errorSink;
    public Thread recordingThread;
    /**
     * Volatile so that the false written by stop is seen by other threads without locking.
     */
    public volatile boolean isRecording;

    public AudioCapture(AudioRecord recorder,kotlin.jvm.functions.Function1 dataSink,kotlin.jvm.functions.Function1 errorSink){
        this.recorder=recorder;
        this.dataSink=dataSink;
        this.errorSink=errorSink;
    }

    public final void start(){
        recorder.startRecording();
        // If the recorder did not reach the recording state, no thread is started, isRecording
        // stays false and the caller gets an IllegalStateException.
        if(recorder.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING ){
            isRecording=true;
            Thread t=new Thread(new CallbackRunnable(this,11),"spinjam-live-pcm");
            t.start();
            recordingThread=t;
            return;
        }
        throw new IllegalStateException("AudioRecord did not start recording");
    }

    public final void stop(){
        isRecording=false;
        Thread t=recordingThread;
        if(t==null ){
            recorder.release();
            return;
        }
        try{
            t.join(1000); 
        }catch(InterruptedException ignored){
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it.
            Thread.currentThread().interrupt();
        }
    }
}
