import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a video player's socket, which is not part of this project: it listens on
 * localhost:49158, where H264Redirect writes the video packets, and counts what arrives.
 */
public class VideoPlayerSink {

	public static void main(String[] args) throws Exception {
		try (ServerSocket server = new ServerSocket(49158, 1, InetAddress.getLoopbackAddress())) {
			while (true) {
				try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
					System.out.println("播放器替身已连接：" + socket.getRemoteSocketAddress());
					byte[] buffer = new byte[65536];
					long total = 0;
					long logTime = System.currentTimeMillis();
					for (int n; (n = in.read(buffer)) != -1;) {
						total += n;
						if (System.currentTimeMillis() - logTime > 5000) {
							System.out.println("播放器替身已收到：" + total + "字节");
							logTime = System.currentTimeMillis();
						}
					}
					System.out.println("连接关闭，共收到：" + total + "字节");
				}
			}
		}
	}
}
