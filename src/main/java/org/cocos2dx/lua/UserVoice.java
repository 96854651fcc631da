/*
 * Records microphone audio as 16-bit mono PCM at 8 kHz, converts it to MP3, uploads it, and plays
 * MP3s from a URL, reporting each outcome back to the game. Execute dispatches on an opcode. Start
 * creates a recorder on first use and starts a background thread that streams samples into a raw
 * file. Stop ends capture, waits for that thread, converts the raw file to MP3, uploads it, and
 * closes the recorder when the upload callback fires. The fields audio and m_mp persist across
 * calls, so stop needs an earlier start, and playback reuses one player.
 */
package org.cocos2dx.lua;

import PelnoFen.JniHelper;
import PelnoFen.Utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Log;

import com.pocketdigi.utils.FLameUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

public class UserVoice {
	private static final String TAG = UserVoice.class.getSimpleName();

	public static final int VOICE_OP_START = 1;// 开始录音
	public static final int VOICE_OP_STOP = 2;// 停止录音，第二个参数传一个URL地址，用于上传语音
	public static final int VOICE_OP_CANCEL = 3;// 取消录音
	public static final int VOICE_OP_PLAY = 4;

	/**
	 * Shared by start, stop and cancel; it is reset to null after the upload callback or a cancel,
	 * so the next start builds a fresh recorder.
	 */
	AudioRecorderMp3 audio = null;
	
	MediaPlayer m_mp = null;
/**
 * Returns false only for a missing parameter, a stop with no recorder, or an unknown opcode.
 * Recording, upload and playback results arrive later through NotifyVoiceResult, so true means
 * only that the request was accepted.
 */
public  boolean Execute(int uid,int opcode,String param)
{
	switch (opcode) {
	case VOICE_OP_START:
		if (param == null||param.isEmpty()) {
			Utils.showText("参数错误");
			return false;
		}
		if (audio == null) {
			String path = Environment.getExternalStorageDirectory().getPath()+"/uid.mp3";
			audio = new AudioRecorderMp3(path);
		}

		// A failed start is reported through the callback, but Execute still falls through and
		// returns true.
		if(!audio.startRecording())
		{
			NotifyVoiceResult(VOICE_OP_START, false, "启动录音失败");
		}
		break;

	case VOICE_OP_STOP:
		Log.e(TAG, "停止录音");
		if (audio == null) {
			return false;
		}
		Utils.showDebugText("正在转换");
		// Blocks the caller until the writer thread has closed the raw file and the MP3 conversion
		// has finished, so the file handed to the upload is complete.
		audio.stopRecordingAndConvertFile();
		Utils.showDebugText("ok");

		// The upload address is param with the script name and query appended, so param must end
		// with a path separator; for uid 7 it becomes param +
		// "upload.php?userid=7&channel=…&ver=…".
		String purl = param+"upload.php" + "?userid=" + uid+"&channel="+JniHelper.get_channel_code()+"&ver="+JniHelper.get_ver_code();
		Utils.uploadFile(purl, audio.getFilePath(), uid + ".mp3",
				new Utils.SHUploadCallback() {

					@Override
					public void OnResult(boolean rlt, String info) {
						// Success is judged only by info not being "fail"; the rlt flag is not
						// consulted.
						boolean bupload=!info.equalsIgnoreCase("fail");
						Utils.showDebugText(bupload?"上传文件成功:":"上传文件失败:"+info);
						// close releases the AudioRecord and deletes both the raw and MP3 files,
						// so it must run only after the upload has read the file.
						audio.close();
						audio = null;
						NotifyVoiceResult(VOICE_OP_STOP, bupload, info);
					}
				});
		break;

	case VOICE_OP_CANCEL:
	
		if (audio != null) {
			audio.close();
			audio = null;
		}
		NotifyVoiceResult(VOICE_OP_CANCEL, true, "取消录音");
		break;
	case VOICE_OP_PLAY:
	{
		if (param == null||param.isEmpty()) {
			Log.d(TAG, "error:opcode="+opcode+",param="+param);
			return false;
		}
		playOnlineMp3(uid,param);

	}
	break;
	default:
		Log.d(TAG, "error:opcode="+opcode+",param="+param);
		return false;
	}
	return true;
}

/**
 * Reuses one MediaPlayer, and the listeners are re-registered on every call so they report the
 * latest uid. prepare() is synchronous, so this blocks the caller while the stream buffers. On
 * completion the player is only reset for reuse. On an error or a setup exception it is released
 * and nulled, so the next call creates a new one.
 */
public boolean playOnlineMp3(final int uid,String url)
{
	if(m_mp==null)
		m_mp=new MediaPlayer();
	m_mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {     
        @Override        
        public void onCompletion(MediaPlayer mp) {            
            m_mp.reset();
            NotifyVoiceResult(VOICE_OP_PLAY, true, Integer.toString(uid));
        }
    });
	m_mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {   
        @Override        
        public boolean onError(MediaPlayer mp, int arg1, int arg2) {    
            m_mp.reset();
            m_mp.release();
            m_mp=null;
            NotifyVoiceResult(VOICE_OP_PLAY, false, Integer.toString(uid));
            return false;            
        }    
    });

	try {
        // reset returns the player to the idle state, which setDataSource requires after any
        // earlier clip.
        m_mp.reset();// 上一段语音可能还在播放
        m_mp.setDataSource(url);
        m_mp.prepare();
        m_mp.start();
        Log.e(TAG, "开始播放语音 ====uid:"+uid+"url:"+url);
        return true;

    } catch (IllegalArgumentException e) {
        e.printStackTrace();
    } catch (IllegalStateException e) {
        e.printStackTrace();
    } catch (IOException e) {
        e.printStackTrace();
    }  
    m_mp.reset();
    m_mp.release();
    m_mp=null;
    
    NotifyVoiceResult(VOICE_OP_PLAY, false, Integer.toString(uid));
    return false;            
}
/**
 * Queues the result onto the GL thread, so MyAppActivity.OnUserVoiceResult runs on the thread that
 * owns the game engine rather than on a callback or worker thread.
 */
private void NotifyVoiceResult(final int opCode, final boolean success,
		final String param) {
			
			Cocos2dxGLSurfaceView.getInstance().queueEvent(new Runnable() {
				@Override
				public void run() {
					MyAppActivity.OnUserVoiceResult(opCode, success, param);
				}
			});
	
		}
/**
 * Owns one AudioRecord and one writer thread. isRecording is volatile because the writer loop
 * polls it from its own thread to know when to stop.
 */
public class AudioRecorderMp3 {
	public static final int RAW = 1, MP3 = 2;
	private static final int SAMPLE_RATE = 8000; // 8khz
	private String rawPath = null;
	private String mp3Path = null;
	private AudioRecord mRecorder = null;
	private volatile boolean isRecording = false;
	private short[] mBuffer;
	private Thread mWriter = null;

	/***
	 * 处理的文件路径
	 * 
	 * @param filePath
	 */
	public AudioRecorderMp3(String filePath) {
		// Raw PCM goes to a sibling file with ".raw" appended, for example x.mp3 becomes
		// x.mp3.raw, and is later encoded into filePath.
		this.rawPath = filePath + ".raw";
		this.mp3Path = filePath;
		Utils.showDebugText(filePath);
	}

	public boolean startRecording() {
		// A second start while already recording returns true without restarting capture.
		if (isRecording) {
			return isRecording;
		}

		if (mRecorder == null) {
			initRecorder();
		}
		// Old output is deleted first, so a file from an earlier take cannot be picked up if this
		// take fails.
		cleanFile(MP3);
		cleanFile(RAW);

		try {
			mRecorder.startRecording();
		} catch (IllegalStateException e) {
			e.printStackTrace();
			return false;
		}
		Log.e(TAG, "start record");
		File rawFile = new File(rawPath);

		// The flag must be set before the writer thread starts; otherwise its loop condition fails
		// at once and the raw file stays empty.
		isRecording = true;
		startBufferedWrite(rawFile);
		return true;
	}

	/**
	 * 停止录音
	 */
	public boolean stopRecordingAndConvertFile() {
		if (!isRecording) {
			return isRecording;
		}
		// Stopping the recorder and clearing isRecording ends the writer loop. The join then
		// ensures the raw file is flushed and closed before LAME reads it.
		mRecorder.stop();
		isRecording = false;
		try {
			mWriter.join();// 等写线程写完并关闭raw文件
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// 开始转换
		FLameUtils lameUtils = new FLameUtils(1, SAMPLE_RATE, 96);// 单声道，96kbps，8000Hz
		// The raw file is deleted whether or not encoding succeeded; only the MP3 remains.
		boolean bok = lameUtils.raw2mp3(rawPath, mp3Path);
		cleanFile(RAW);
		return bok;
	}

	/***
	 * 获取转换好的文件路径
	 * 
	 * @return
	 */
	public String getFilePath() {
		return mp3Path;
	}

	/**
	 * 清理文件
	 * 
	 * @param type
	 *            RAW或者MP3
	 */
	public void cleanFile(int type) {
		String path = null;
		switch (type) {
		case RAW:
			path = rawPath;
			break;
		case MP3:
			path = mp3Path;
			break;
		}
		if (path == null) {
			return;
		}
		try {
			File file = new File(path);
			if (file.exists()) {
				file.delete();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清理全部缓存文件
	 */
	public void close() {
		if (mRecorder != null) {
			// Files are deleted only when a recorder exists, so calling close twice is harmless.
			if (mRecorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				mRecorder.stop();
			}
			mRecorder.release();
			mRecorder = null;
			cleanFile(RAW);
			cleanFile(MP3);
		}
		isRecording = false;
	}

	private void initRecorder() {
		// The same value sizes the AudioRecord buffer in bytes and the sample array in shorts.
		int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		mBuffer = new short[bufferSize];
		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
				bufferSize);
	}

	private void startBufferedWrite(final File file) {
		mWriter = new Thread(new Runnable() {
			@Override
			public void run() {
				DataOutputStream output = null;
				try {
					output = new DataOutputStream(new BufferedOutputStream(
							new FileOutputStream(file)));
					// Each read blocks until samples arrive. writeShort stores every sample
					// big-endian, two bytes each.
					while (isRecording && mRecorder != null) {
						int readSize = mRecorder.read(mBuffer, 0,
								mBuffer.length);
						for (int i = 0; i < readSize; i++) {
							output.writeShort(mBuffer[i]);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Close sits in the finally of the flush, so the file is closed even when the
					// flush throws.
					if (output != null) {
						try {
							output.flush();
						} catch (IOException e) {
							e.printStackTrace();
						} finally {
							try {
								output.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}
		});
		mWriter.start();
	}

}
}
