/*
 * Dumps VAD debugging output into a per-run subdirectory of a root path. It writes the raw frames
 * to source.pcm, one label line per frame to label.txt, each speech session to its own
 * vad_session_N.pcm, and session thresholds to vad_info.txt. write reads the frame fields on the
 * caller's thread and then queues all file work on a single-thread executor. The session files and
 * the counters sessionCount and frameCount therefore change only on that thread, in submission
 * order. A session file opens on START_SPEAKING, grows on SPEAKING and closes on STOP_SPEAKING.
 * release drains the queue and closes everything, and the executor stays shut down afterwards.
 */
package io.agora.rtc.utils;

import io.agora.rtc.AgoraAudioVadV2;
import io.agora.rtc.AudioFrame;
import io.agora.rtc.Constants;

import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class VadDumpUtils {
    private String rootPath;        // 根目录
    private String filePath;        // 存储音频数据的目录
    private int count;              // 当前session的帧计数
    private int frameCount;         // 总帧计数
    private int sessionCount;       // session计数
    private FileOutputStream sourceFile;        // e.g. source.pcm, 存放采集到的原始音频数据
    private PrintWriter labelFile;              // e.g. label.txt, 采集原始音频数据对应字符串标注帧VAD状态
    private FileOutputStream vadFile;           // e.g. vad_session_0.pcm, 存放语音session数据
    private PrintWriter vadInfoFile;            // e.g. vad_info.txt, 语音session信息(包括平均能量和自适应阈值mStart, mStop)

    private final ExecutorService writeFileExecutorService; // 单线程池， 用来异步I/O写入文件内容
    private AgoraAudioVadV2 vadInstance;                    // VAD实例引用，用于获取自适应阈值信息

    public VadDumpUtils(String path) {
        this(path, null);
    }

    public VadDumpUtils(String path, AgoraAudioVadV2 vadInstance) {
        this.rootPath = path;
        this.filePath = path;
        this.count = 0;
        this.frameCount = 0;
        this.sessionCount = 0;
        this.sourceFile = null;
        this.labelFile = null;
        this.vadFile = null;
        this.vadInfoFile = null;
        this.vadInstance = vadInstance;

        // One worker thread runs the queued writes strictly in the order write submitted them.
        writeFileExecutorService = Executors.newSingleThreadExecutor();
        try {
            Utils.checkDirectoryExistsOrCreate(path);
            SimpleDateFormat fmt1 = new SimpleDateFormat("yyyyMMddHHmmss");
            String timeStamp1 = fmt1.format(new Date());
            // The subdirectory name is the local time to the second; two instances started in the
            // same second share it, and their files truncate each other's.
            this.filePath = String.format("%s/%s", path, timeStamp1);
            Files.createDirectories(Paths.get(this.filePath));
            
            // 创建vad_info.txt文件
            createVadInfoFile();
        } catch (Exception e) {
            // Any failure here is only printed and the constructor still returns; if the files
            // cannot be opened later, write returns without doing anything.
            e.printStackTrace();
        }
    }

    /**
     * 设置VAD实例引用，用于获取自适应阈值信息
     */
    public void setVadInstance(AgoraAudioVadV2 vadInstance) {
        this.vadInstance = vadInstance;
    }

    /**
     * 创建vad_info.txt文件
     */
    private void createVadInfoFile() {
        try {
            String path = String.format("%s/vad_info.txt", this.filePath);
            // PrintWriter creates or truncates the file; if that fails, vadInfoFile stays null and
            // every info line is skipped.
            vadInfoFile = new PrintWriter(path);
            vadInfoFile.println("# VAD V2 Dump Information");
            vadInfoFile.println("# Session: session_id, avg_rms, adaptive_start_threshold, adaptive_stop_threshold");
            vadInfoFile.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 创建新的语音session文件 vad_session_%d.pcm
     */
    private void createVadFile() {
        // 先关闭上一个session文件
        closeVadFile();
        
        try {
            // The count is read before it is incremented, so the first session file is
            // vad_session_0.pcm; the increment happens only after the file opens.
            String path = String.format("%s/vad_session_%d.pcm", this.filePath, this.sessionCount);
            vadFile = new FileOutputStream(path);
            
            // 记录session开始信息
            if (vadInfoFile != null) {
                vadInfoFile.printf("# Session %d started at frame %d\n", this.sessionCount, this.frameCount);
                vadInfoFile.flush();
            }
            
            this.sessionCount++;
            this.count = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 关闭语音session文件并记录最终信息
     */
    private void closeVadFile() {
        try {
            if (vadFile != null) {
                vadFile.close();
                vadFile = null;
                
                // 记录session结束信息和最终的阈值
                if (vadInfoFile != null && vadInstance != null) {
                    // 使用SDK提供的接口获取会话平均值和自适应阈值
                    int avgRms = vadInstance.getRefAvgRmsInLastSession();
                    int adaptiveStart = vadInstance.getAdaptiveStartRmsThreshold();
                    int adaptiveStop = vadInstance.getAdaptiveStopRmsThreshold();
                    
                    // Uses sessionCount - 1 because createVadFile already incremented the count
                    // for the session now closing. The thresholds are logged only when a VAD
                    // instance was supplied.
                    vadInfoFile.printf("Session %d: avg_rms=%d, adaptive_start=%d, adaptive_stop=%d\n", 
                        this.sessionCount - 1, avgRms, adaptiveStart, adaptiveStop);
                    vadInfoFile.flush();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean open() {
        // Opens lazily on the first write and reuses the streams after that.
        if (null != sourceFile && null != labelFile) { return true; }
        try {
            String path = this.filePath + "/source.pcm";
            // FileOutputStream truncates any existing source.pcm.
            sourceFile = new FileOutputStream(path);
            path = this.filePath + "/label.txt";
            labelFile = new PrintWriter(path);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    public synchronized void write(AudioFrame frame, byte[] vadResultBytes, Constants.VadState vadResultState) {
        if (!open()) return;

        // These values are read on the calling thread before queuing, so the task writes this
        // call's frame data.
        byte[] byteArray = Utils.getBytes(frame.getBuffer());
        int state = vadResultState.value;
        int far = frame.getFarFiledFlag();
        int vop = frame.getVoiceProb();
        int rms = frame.getRms();
        int pitch = frame.getPitch();
        int mup = frame.getMusicProb();

        writeFileExecutorService.execute(() -> {
            // 存储原始音频数据
            if (sourceFile != null) {
                try {
                    sourceFile.write(byteArray);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // 构造存储帧VAD状态的字符串并写入文件
            if (labelFile != null) {
                // sessionCount and frameCount are read when the task runs. On START_SPEAKING the
                // label line is written before createVadFile, so it shows the index of the file
                // about to be created.
                String s = String.format(
                        "session:%d ct:%d fct:%d state:%d(%s) far:%d vop:%d rms:%d pitch:%d mup:%d\n", 
                        sessionCount, count, frameCount, state, getStateName(vadResultState), far, vop, rms, pitch, mup);
                labelFile.write(s);
            }

            // 处理vad状态
            if (vadResultState == Constants.VadState.START_SPEAKING) {
                // createVadFile closes any session still open, so two STARTs without a STOP still
                // produce separate files.
                createVadFile();
                if (vadFile != null) {
                    try {
                        vadFile.write(vadResultBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (vadResultState == Constants.VadState.SPEAKING) {
                if (vadFile != null) {
                    try {
                        vadFile.write(vadResultBytes);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else if (vadResultState == Constants.VadState.STOP_SPEAKING) {
                // SPEAKING or STOP_SPEAKING with no open session drops the bytes, because vadFile
                // is null. NONE_SPEAKING reaches only source.pcm and label.txt.
                if (vadFile != null) {
                    try {
                        vadFile.write(vadResultBytes);
                        closeVadFile();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            
            // Counted once per queued frame, so the label of the next frame shows fct one higher.
            frameCount++;
        });
    }

    /**
     * 获取VAD状态名称
     */
    private String getStateName(Constants.VadState state) {
        // Short names for the label line; states not listed become UNKNOWN.
        switch (state) {
            case NONE_SPEAKING:
                return "NONE";
            case START_SPEAKING:
                return "START";
            case SPEAKING:
                return "SPEAKING";
            case STOP_SPEAKING:
                return "STOP";
            default:
                return "UNKNOWN";
        }
    }

    public void release() {
        if (null == sourceFile && null == labelFile) {
            return;
        }

        // Queued writes run to their end before the files they write to are closed.
        writeFileExecutorService.shutdown();
        try {
            // Waits at most one minute; if interrupted, it prints the exception and goes on
            // closing.
            writeFileExecutorService.awaitTermination(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // 关闭当前语音session文件并记录最终信息
        if (vadFile != null) {
            // Closes a session that never received STOP_SPEAKING so that its threshold line is
            // still recorded.
            closeVadFile();
        }

        // 关闭其余文件
        try {
            // 写入汇总信息并关闭vad_info.txt
            if (vadInfoFile != null) {
                // The totals come from counters that were final once the queue drained.
                vadInfoFile.printf("\n# Summary: Total %d sessions, %d frames\n", this.sessionCount, this.frameCount);
                vadInfoFile.close();
                vadInfoFile = null;
            }

            if (labelFile != null) {
                labelFile.close();
                labelFile = null;
            }
            if (sourceFile != null) {
                sourceFile.close();
                sourceFile = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.count = 0;
        this.frameCount = 0;
        this.sessionCount = 0;
        // Clearing the directory and VAD reference marks the object as finished; a new instance is
        // needed for another dump.
        this.filePath = null;
        this.vadInstance = null;
    }


}
