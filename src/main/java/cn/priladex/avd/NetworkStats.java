/*
 * Immutable value holders for statistics, filled only from constructor arguments. The base class
 * holds bit rates and loss percent; MediaStats adds per-stream codec, audio-level and frame
 * fields, and RoomStats adds addresses, transport and available bandwidth. The subclass
 * constructors replace null strings with empty ones, and each subclass toString appends the base
 * network summary.
 */
package cn.priladex.avd;

/******************************************************************
 * Network statistics information
 * 
 ******************************************************************/
public class NetworkStats {
    protected int bps_received; // bits per seconds received from network
    protected int bps_sent; // bits per seconds send to network
    protected int lostpercent; // packet lost percent

    /**
     * Protected, so instances come from subclasses or from code in this package.
     */
    protected NetworkStats(int receive, int send, int lost) {
	bps_received = receive;
	bps_sent = send;
	lostpercent = lost;
    }

    public int getBps_received() {
	return bps_received;
    }

    public int getBps_sent() {
	return bps_sent;
    }

    public int getLostpercent() {
	return lostpercent;
    }

    public String toString() {
	return " Net: bps_received=" + bps_received + ",bps_sent=" + bps_sent
		+ ",lostpercent=" + lostpercent;
    }

    /******************************************************************
     * Media statistics information
     * 
     ******************************************************************/
    public static class MediaStats extends NetworkStats {
	protected String media_type;
	protected String codec_name;
	protected int audio_input_level; // audio input level
	protected int audio_output_level; // audio output level
	protected int frame_width;
	protected int frame_height;
	protected int frame_rate;

	public MediaStats(int receive, int send, int lost, String media_type,
		String codec_name, int audio_input_level,
		int audio_output_level, int frame_width, int frame_height,
		int frame_rate) {
	    super(receive, send, lost);
	    // Turning null into "" lets toString call media_type.equals without a null check.
	    this.media_type = null == media_type ? "" : media_type;
	    this.codec_name = null == codec_name ? "" : codec_name;
	    this.audio_input_level = audio_input_level;
	    this.audio_output_level = audio_output_level;
	    this.frame_width = frame_width;
	    this.frame_height = frame_height;
	    this.frame_rate = frame_rate;
	}

	public String getMedia_type() {
	    return media_type;
	}

	public String getCodec_name() {
	    return codec_name;
	}

	public int getFrame_width() {
	    return frame_width;
	}

	public int getFrame_height() {
	    return frame_height;
	}

	public int getFrame_rate() {
	    return frame_rate;
	}

	public int getAudio_input_level() {
	    return audio_input_level;
	}

	public int getAudio_output_level() {
	    return audio_output_level;
	}

	public String toString() {
	    String sinfo;
	    // The comparison is exact and case-sensitive. For example, "video", codec "VP8", 640 by
	    // 480 at 30 fps gives "MediaStats: media_type=video,codec=VP8,width=640,height=480,fps=30
	    // Net: ...". An empty type also takes the frame branch.
	    if (media_type.equals("audio")) {
		sinfo = ",input=" + audio_input_level + ",output="
			+ audio_output_level;
	    } else {
		sinfo = ",width=" + frame_width + ",height=" + frame_height
			+ ",fps=" + frame_rate;
	    }
	    return "MediaStats: media_type=" + media_type + ",codec="
		    + codec_name + sinfo + super.toString();
	}
    }

    /*******************************************************************************************
     * Room information
     * 
     *******************************************************************************************/
    public static class RoomStats extends NetworkStats {
	protected String local_address;
	protected String remote_address;
	protected String transport_type;
	protected int available_receive_bandwidth;
	protected int available_send_bandwidth;

	public RoomStats(int receive, int send, int lost,
		String local_address, String remote_address,
		String transport_type, int available_receive_bandwidth,
		int available_send_bandwidth) {
	    super(receive, send, lost);
	    // Null addresses and transport become "", so the getters never return null.
	    this.local_address = null == local_address ? "" : local_address;
	    this.remote_address = null == remote_address ? "" : remote_address;
	    this.transport_type = null == transport_type ? "" : transport_type;
	    this.available_receive_bandwidth = available_receive_bandwidth;
	    this.available_send_bandwidth = available_send_bandwidth;
	}

	public String getLocal_address() {
	    return local_address;
	}

	public String getremote_address() {
	    return remote_address;
	}

	public String getTransport_type() {
	    return transport_type;
	}

	public int getAvailable_receive_bandwidth() {
	    return available_receive_bandwidth;
	}

	public int getAvailable_send_bandwidth() {
	    return available_send_bandwidth;
	}

	public String toString() {
	    return "RoomStats: address local=" + local_address + ",remote="
		    + remote_address + ",type=" + transport_type
		    + ",available receive=" + available_receive_bandwidth
		    + ",send=" + available_send_bandwidth + super.toString();
	}
    }
}
