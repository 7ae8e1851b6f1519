/*
 * Finds devices over UDP by sending a fixed 14-byte request to port 5570 at the given address and
 * collecting the replies. Scan clears the result lists, binds a socket on that same port and
 * starts a Timer that sends the request five times; the seventh timer run sets the done flag and
 * closes the timer and socket. Receiving runs on the Handler's thread: RecvThread reads one
 * datagram, records each new device ID once, and posts itself again every 10 ms until Close
 * removes it. Callers poll Is_Scan_Over, then read the three lists, which share indices.
 */
package com.example.lx520sdk;

import android.os.Handler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Scan_LX520 {
    /**
     * The request goes to this port, and replies are read on a local socket bound to the same
     * port.
     */
    private int scan_port = 5570;//广播天线端口
    private DatagramSocket udp_Socket_Scan = null;

    private DatagramPacket BoardCast_data;
    private byte[] Boardcast = new byte[]{0x00,0x00, 0x00, 0x01,0x00,0x00, 0x00, 0x00,0x00,0x00,0x00,0x00, 0x2A,0x00};

    private Timer timer = null;
    private TimerTask task;
    /**
     * The Handler belongs to the thread that builds this object, so that thread needs a Looper,
     * and RecvThread runs on it.
     */
    private Handler handler=new Handler();

    private int count=0;
    private boolean scan_over=false;

    /**
     * These three lists run in parallel: entry k in each one describes the same device.
     */
    private ArrayList<byte []> devices_info=new ArrayList<byte []>();
    private ArrayList<String> devices_id=new ArrayList<String>();
    private ArrayList<String> devices_ip=new ArrayList<String>();

    public void Scan(String scan_ip)
    {
        count = 0;
        ScanSocketStart();
        scan_over=false;
        devices_id.clear();
        devices_ip.clear();
        devices_info.clear();

        BoardCast_data = new DatagramPacket(Boardcast, Boardcast.length);
        try {
            BoardCast_data.setAddress(InetAddress.getByName(scan_ip));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }
        BoardCast_data.setPort(scan_port);

        // While an earlier scan's timer is still live, no second task is scheduled, and the reset
        // count makes that earlier task run seven more times.
        if (timer == null) {
            timer = new Timer();
            task = new TimerTask() {
                //发送搜索广播方法
                public void run() {
                    if (count < 5) {
                        // A socket that could not bind, or an address that did not resolve,
                        // fails this send alone; the scan still ends on the seventh run.
                        try {
                            udp_Socket_Scan.send(BoardCast_data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    count++;
                    if (count >= 7) {
                        scan_over=true;
                        // Close may run on another thread at the same time.
                        synchronized (Scan_LX520.this) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                                task.cancel();
                                task = null;
                            }
                            if (udp_Socket_Scan != null) {
                                udp_Socket_Scan.close();
                                udp_Socket_Scan = null;
                            }
                        }
                    }
                }
            };
            // The first run is immediate and later runs follow every 200 ms, so sends happen at 0,
            // 200, 400, 600 and 800 ms, and the run at 1200 ms ends the scan.
            timer.schedule(task, 0, 200);
        }
    }

    public boolean Is_Scan_Over()
    {
        return scan_over;
    }

    public ArrayList<byte []> Get_Scan_Info()
    {
        // This returns the live list that the receive loop keeps appending to, not a copy.
        return devices_info;
    }

    public ArrayList<String> Get_Scan_Id()
    {
        return devices_id;
    }

    public ArrayList<String> Get_Scan_Ip()
    {
        return devices_ip;
    }

    private boolean ScanSocketStart() {
        boolean is_ok=true;
        try{
            // If binding fails, the field keeps its previous value and no receive loop is posted;
            // Scan ignores the returned flag.
            udp_Socket_Scan = new DatagramSocket(scan_port);
            // The 20 ms timeout keeps each receive from holding the Handler's thread for long.
            udp_Socket_Scan.setSoTimeout(20);
            handler.post(RecvThread);
        }catch (Exception ex)
        {
            is_ok=false;
        }
        return is_ok;
    }

    //广播接收端口接收网络数据线程
    Runnable RecvThread = new Runnable() {
        public void run() {
            // Each run uses a fresh, zero-filled buffer, so the bytes after the packet's length
            // read as zero.
            byte[] RecvBuf = new byte[2000];
            int Recv_len = 0;
            DatagramPacket RecvPacket = new DatagramPacket(RecvBuf, RecvBuf.length);
            try {
                // 不断接受网络传过来的数据包
                udp_Socket_Scan.receive(RecvPacket);
            } catch (Exception ex) {

            }
            Recv_len = RecvPacket.getLength();
            // With no datagram (timeout, or a closed socket) the packet length stays at the buffer
            // size, so this skips it; above 18 leaves room for the ID at offset 19.
            if (Recv_len > 18 && Recv_len != RecvBuf.length) {
                // A reply is accepted only when its first four bytes match this header.
                if (RecvBuf[0] == 0 && RecvBuf[1] == (byte)0x80 && RecvBuf[2] == 0 && RecvBuf[3] == 0x01)
                {
                    // The ID is the text from offset 19 up to the first zero byte, or up to the
                    // end of the packet: with "AB" at offsets 19 and 20 and a zero at 21, i is 21,
                    // the length is 2 and the ID is "AB".
                    for(int i=19;i<RecvBuf.length;i++){
                        if (RecvBuf[i]==0)
                        {
                            // This strips the slash from InetAddress.toString, which puts a slash
                            // before the numeric address.
                            String DeviceIp = RecvPacket.getAddress().toString().replace("/", "");
                            // The bytes are decoded with the platform's default charset.
                            String DeviceId=new String(RecvBuf, 19, (i-19));

                            if(devices_id.size()==0)
                            {
                                devices_id.add(DeviceId);
                                devices_ip.add(DeviceIp);
                                // Only the received length is copied, not the whole 2000-byte
                                // buffer.
                                byte[] recv_data=new byte[Recv_len];
                                System.arraycopy(RecvBuf,0,recv_data,0,Recv_len);
                                devices_info.add(recv_data);
                                break;
                            }
                            else
                            {
                                boolean is_same=false;
                                // A repeated ID is dropped, so the first reply's IP and bytes stay
                                // in the lists.
                                for(int j=0;j<devices_id.size();j++)
                                {
                                    if(DeviceId.equals( devices_id.get(j)))
                                    {
                                        is_same=true;
                                    }
                                }
                                if(!is_same)
                                {
                                    devices_id.add(DeviceId);
                                    devices_ip.add(DeviceIp);
                                    byte[] recv_data=new byte[Recv_len];
                                    System.arraycopy(RecvBuf,0,recv_data,0,Recv_len);
                                    devices_info.add(recv_data);
                                    break;
                                }
                                break;
                            }
                        }
                    }
                }
            }
            // The loop reposts itself even after the timer has closed the socket; only Close stops
            // it.
            handler.postDelayed(RecvThread, 10);
        }
    };

    /**
     * This is synchronized on the same object as the timer's closing block, so the two never close
     * the timer or socket at the same moment.
     */
    public synchronized void Close()
    {
        scan_over=false;
        if (udp_Socket_Scan != null) {
            udp_Socket_Scan.close();
            udp_Socket_Scan = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
            task.cancel();
            task = null;
        }
        handler.removeCallbacks(RecvThread);
    }
}
