/*
 * Runs a two-user channel from a Swing window. The Active toggle binds a ServerSocket, trying up
 * to ten ports in a row, then creates a Scheduler and starts a Daemon_tcp thread on that socket.
 * start_connection_thread registers each socket as user A or B and starts the simulation once two
 * are present. Messages then pass through receive_message into the scheduler. sched, serv and ss
 * are shared with the package-private callbacks, and close_all tears them down in this order:
 * scheduler, server thread, socket, log file. Log echoes every message to stdout, the text area
 * and, when enabled, a chosen file.
 */
package channel;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.swing.JFileChooser;

import simulator.Log;

/**
 * The window is also the Log sink that is passed to Scheduler, Daemon_tcp and events, so all their
 * output lands in the same text area and file.
 */
public class Channel extends javax.swing.JFrame implements Log
{
    public static final int WAIT_MESSAGES_TIMEOUT = 1000;
    /**
     * Mirrors the Debug checkbox; in close_all it decides whether swallowed exceptions are logged.
     */
    public static boolean debug = false;
    /**
     * Mirrors the End Simulation checkbox, which starts selected, so the initial true matches the
     * GUI.
     */
    public static boolean end_automatic = true;
    /**
     * Null while the channel is inactive; close_all, scheduler_ended and tcp_thread_ended test it
     * to avoid tearing down twice.
     */
    Scheduler sched;
    private ServerSocket ss;
    private Daemon_tcp serv;
    /**
     * Selected log file, set and cleared together with os.
     */
    private File f;
    /**
     * Non-null only while writing to a file; Log tests it on every call.
     */
    private BufferedWriter os;
    
    /**
     * Appends the message to the console and text area as given, but adds an extra newline when
     * writing to the file.
     */
    @Override
    public void Log(String msg)
    {
        System.out.print(msg);
        jTextArea1.append(msg);
        if (os != null)
            try
            {
                os.write(msg+"\n");
            }   
            catch (IOException e)
            {
                jTextArea1.append("Error writing to file: " + e + "\n");
                // A failed write closes the file and nulls os, so later messages skip the file
                // instead of failing again.
                stop_writing_to_file();
            }    
    }    
    
    /**
     * Reads the PER percentage field; any parse failure, including an empty field, logs a notice
     * and returns 0.
     */
    public int get_PER() {
        int per=0;
        try
        {
            per = Integer.parseInt(jTextPER.getText());
        }    
        catch (Exception e)
        {    
            Log("Invalid PER - used 0.\n");
        }    
        return per;
    }    
    
    /**
     * Reads the Delay field, falling back to 10 when the text is not a valid long.
     */
    public long get_delay() {
        long delay=10;
        try
        {
            delay = Long.parseLong(jTextDelay.getText());
        }    
        catch (Exception e)
        {    
            Log("Invalid delay - used 10.\n");
        }    
        return delay;
    }    
    
    /**
     * Reads the Data d field, falling back to 1 when the text is not a valid long.
     */
    public long get_data_delay() {
        long data_delay=1;
        try
        {
            data_delay = Long.parseLong(jTextDataDelay.getText());
        }    
        catch (Exception e)
        {    
            Log("Invalid data delay - used 1.\n");
        }    
        return data_delay;
    }    
   
    /**
     * Returns -1 when no scheduler exists, i.e. before Active is pressed or after close_all.
     */
    public long time() // simulator time
    {
        if (sched == null)
            return -1;
        return sched.time();
    }    
    
    /**
     * Creates new form Channel
     */ 
    public Channel()
    {      
        // Must run first: it creates jTextIP, which is written just below.
        initComponents();
        ss = null;
        serv = null;
        sched = null; 
        f = null;
        os = null;
        try { // get local ip address
               InetAddress iaddr = InetAddress.getLocalHost();
               jTextIP.setText(iaddr.getHostAddress());
        } catch (UnknownHostException e) { 
               System.err.println("Unable to determine local IP address: "+e);
               System.exit(-1);
        }    
    }  

    /**
     * This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {//GEN-BEGIN:initComponents
        jFileChooser1 = new javax.swing.JFileChooser();
        jPanel1 = new javax.swing.JPanel();
        jLabel1 = new javax.swing.JLabel();
        jTextIP = new javax.swing.JTextField();
        jLabel2 = new javax.swing.JLabel();
        jTextPort = new javax.swing.JTextField();
        jLabel7 = new javax.swing.JLabel();
        jTextDelay = new javax.swing.JTextField();
        jButtonClear = new javax.swing.JButton();
        jToggleButtonActive = new javax.swing.JToggleButton();
        jPanel2 = new javax.swing.JPanel();
        jLabel5 = new javax.swing.JLabel();
        jTextUser1 = new javax.swing.JTextField();
        jLabel6 = new javax.swing.JLabel();
        jTextUser2 = new javax.swing.JTextField();
        jLabel8 = new javax.swing.JLabel();
        jTextDataDelay = new javax.swing.JTextField();
        jLabel3 = new javax.swing.JLabel();
        jTextPER = new javax.swing.JTextField();
        jPanel3 = new javax.swing.JPanel();
        jToggleButtonToFile = new javax.swing.JToggleButton();
        jTextWriteFile = new javax.swing.JTextField();
        jCheckEndSimul = new javax.swing.JCheckBox();
        jCheckBoxDebug = new javax.swing.JCheckBox();
        jScrollPane1 = new javax.swing.JScrollPane();
        jTextArea1 = new javax.swing.JTextArea();

        jFileChooser1.setDialogTitle("Choose a file to write the log");

        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Channel 2013/2014 ");
        // windowClosing fires before the EXIT_ON_CLOSE default, so close_all shuts the channel
        // down before the JVM exits.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent evt) {
                formWindowClosing(evt);
            }
        });
        getContentPane().setLayout(new javax.swing.BoxLayout(getContentPane(), javax.swing.BoxLayout.Y_AXIS));

        jPanel1.setLayout(new javax.swing.BoxLayout(jPanel1, javax.swing.BoxLayout.LINE_AXIS));

        jLabel1.setText("  IP ");
        jPanel1.add(jLabel1);

        // Placeholder only; the constructor overwrites it with the local host address.
        jTextIP.setText("127.0.0.1");
        jTextIP.setMaximumSize(new java.awt.Dimension(100, 27));
        jTextIP.setMinimumSize(new java.awt.Dimension(65, 28));
        jTextIP.setPreferredSize(new java.awt.Dimension(100, 27));
        jPanel1.add(jTextIP);

        jLabel2.setText("  port ");
        jPanel1.add(jLabel2);

        // Starting port; on activation it is replaced with the port actually bound.
        jTextPort.setText("20000");
        jTextPort.setMaximumSize(new java.awt.Dimension(60, 27));
        jTextPort.setMinimumSize(new java.awt.Dimension(54, 28));
        jPanel1.add(jTextPort);

        jLabel7.setText("  Delay");
        jPanel1.add(jLabel7);

        jTextDelay.setText("10");
        jTextDelay.setMaximumSize(new java.awt.Dimension(50, 27));
        jTextDelay.setMinimumSize(new java.awt.Dimension(30, 28));
        jPanel1.add(jTextDelay);

        jButtonClear.setBackground(new java.awt.Color(255, 255, 204));
        jButtonClear.setText("Clear");
        jButtonClear.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jButtonClearActionPerformed(evt);
            }
        });
        jPanel1.add(jButtonClear);

        jToggleButtonActive.setText("Active");
        jToggleButtonActive.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonActiveActionPerformed(evt);
            }
        });
        jPanel1.add(jToggleButtonActive);

        getContentPane().add(jPanel1);

        jPanel2.setLayout(new javax.swing.BoxLayout(jPanel2, javax.swing.BoxLayout.X_AXIS));

        jLabel5.setText("User: A");
        jPanel2.add(jLabel5);

        jTextUser1.setMaximumSize(new java.awt.Dimension(100, 27));
        jPanel2.add(jTextUser1);

        jLabel6.setText("  B");
        jPanel2.add(jLabel6);

        jTextUser2.setMaximumSize(new java.awt.Dimension(100, 27));
        jPanel2.add(jTextUser2);

        jLabel8.setText(" Data d");
        jPanel2.add(jLabel8);

        jTextDataDelay.setText("1");
        jTextDataDelay.setMaximumSize(new java.awt.Dimension(35, 28));
        jPanel2.add(jTextDataDelay);

        jLabel3.setText("  PER [%]");
        jPanel2.add(jLabel3);

        jTextPER.setText("0");
        jTextPER.setMaximumSize(new java.awt.Dimension(35, 27));
        jTextPER.setPreferredSize(new java.awt.Dimension(35, 27));
        jPanel2.add(jTextPER);

        getContentPane().add(jPanel2);

        jPanel3.setLayout(new javax.swing.BoxLayout(jPanel3, javax.swing.BoxLayout.LINE_AXIS));

        jToggleButtonToFile.setText("Write to File");
        jToggleButtonToFile.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jToggleButtonToFileActionPerformed(evt);
            }
        });
        jPanel3.add(jToggleButtonToFile);

        // An unbounded max width lets the file-path field take the rest of the row under
        // BoxLayout.
        jTextWriteFile.setMaximumSize(new java.awt.Dimension(2147483647, 28));
        jPanel3.add(jTextWriteFile);

        // Selected by default to agree with the static end_automatic = true.
        jCheckEndSimul.setSelected(true);
        jCheckEndSimul.setText("End Simulation");
        jCheckEndSimul.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckEndSimulActionPerformed(evt);
            }
        });
        jPanel3.add(jCheckEndSimul);

        jCheckBoxDebug.setText("Debug");
        jCheckBoxDebug.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                jCheckBoxDebugActionPerformed(evt);
            }
        });
        jPanel3.add(jCheckBoxDebug);

        getContentPane().add(jPanel3);

        jTextArea1.setColumns(20);
        jTextArea1.setRows(30);
        jScrollPane1.setViewportView(jTextArea1);

        getContentPane().add(jScrollPane1);

        pack();
    }//GEN-END:initComponents

    /**
     * Synchronized because it is reached from the GUI thread and from the connection callbacks.
     * Each stage has its own catch, so a failure in the scheduler shutdown still lets the server
     * and socket close.
     */
    public synchronized void close_all()
    {
        try
        {
            if (sched != null)
            {
                // sched is cleared before stopping the scheduler, so scheduler_ended and
                // tcp_thread_ended, both of which check sched != null, do not call close_all again
                // while this call runs.
                Scheduler s = sched;
                sched = null;
                // A running scheduler is stopped through stop_simulation; an idle one only needs
                // its connections closed.
                if (s.is_running())
                    s.stop_simulation();
                else    
                    s.close_all();
            }    
        }    
        catch (Exception e)
        {
            if (debug) 
                Log("Exception: " + e + "\n");
        }    
        
        try
        {    
            if (serv != null)
            {    
                // The server thread is stopped before its ServerSocket is closed.
                if (serv.isRunning())
                    serv.stopRunning();
                serv = null;
            }
            if (ss != null)
            {
                try { ss.close(); }
                catch (Exception e)
                    {
                        Log("Error closing socket: " + e + "\n");
                    }    
                ss = null;
            }
        }
        catch (Exception e)
        {
                if (debug) 
                        Log("Exception: " + e + "\n");
        }                  
        // Resets the GUI to inactive: file logging off, Active toggle cleared and both user fields
        // emptied.
        stop_writing_to_file();
        jToggleButtonActive.setSelected(false);        
        jTextUser1.setText("");
        jTextUser2.setText("");
        Log("Channel stopped\n");       
    }  
   
    /**
     * Does nothing when sched is already null, because close_all is then running or has run.
     * Clearing sched first means close_all skips stopping a scheduler that has already finished.
     */
    public void scheduler_ended()
    {
        if (sched != null)
        {
            sched = null;
            close_all();
        }
    } 
    
    /**
     * The toggle state after the click decides the action: selected starts the channel and
     * deselected tears it down.
     */
    private void jToggleButtonActiveActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonActiveActionPerformed
        if (jToggleButtonActive.isSelected())
        {              
            int local_port;
            try
            {
                local_port = Integer.parseInt(jTextPort.getText());
            }    
            catch (NumberFormatException e)
            {    
                Log("Invalid local port number: " + e + "\n");
                // An unparsable port undoes the toggle so the button matches the inactive state.
                jToggleButtonActive.setSelected(false);
                return;
            }    
            try
            {
                int i;
                // Example: if 20000 is busy and 20001 is free, the first attempt fails (i=1, port
                // 20001) and the second binds, leaving i=1.
                ss = null;
                i = 0;
                // try up to 10 consecutive ports
                do 
                {
                    try
                    {
                        ss = new ServerSocket(local_port);
                    }  
                    catch (IOException e) 
                    {
                        i++;
                        local_port++;
                    }
                } while ((ss == null) && (i<10));
                // Only reached with i=10 when all ten ports failed and ss is still null.
                if (i >= 10)
                    throw new Exception("failed to create ServerSocket");
                   
                // Shows the port actually bound, which may differ from the one typed.
                jTextPort.setText(""+ss.getLocalPort());
                // The scheduler exists before the daemon starts accepting, so
                // start_connection_thread always finds sched set.
                sched = new Scheduler(this);
                serv = new Daemon_tcp(this,ss);
                serv.start();  
                Log("Channel active\n");
            }
            catch (Exception e)
            {
                // Any startup failure goes through close_all, which also clears the Active toggle.
                Log("Error starting channel: " + e + "\n");
                close_all();
            }    
        }    
        else
            close_all();
    }//GEN-LAST:event_jToggleButtonActiveActionPerformed

    private void jButtonClearActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jButtonClearActionPerformed
        jTextArea1.setText("");
    }//GEN-LAST:event_jButtonClearActionPerformed

    private void jCheckEndSimulActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckEndSimulActionPerformed
        end_automatic = jCheckEndSimul.isSelected();        
    }//GEN-LAST:event_jCheckEndSimulActionPerformed

    private void jCheckBoxDebugActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jCheckBoxDebugActionPerformed
        debug = jCheckBoxDebug.isSelected();        
    }//GEN-LAST:event_jCheckBoxDebugActionPerformed

    private void jToggleButtonToFileActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_jToggleButtonToFileActionPerformed
        // If the save dialog is cancelled or the file cannot be opened, the toggle is unselected
        // again.
        if (jToggleButtonToFile.isSelected())
        {   if (!start_writing_to_file())
                jToggleButtonToFile.setSelected(false);
        }    
        else
            stop_writing_to_file();
    }//GEN-LAST:event_jToggleButtonToFileActionPerformed

    private void formWindowClosing(java.awt.event.WindowEvent evt) {//GEN-FIRST:event_formWindowClosing
        close_all();
    }//GEN-LAST:event_formWindowClosing

    /**
     * serv is cleared first so close_all does not try to stop the thread that is already ending;
     * teardown happens only while a scheduler still exists.
     */
    void tcp_thread_ended()
    {
        serv = null;
        if (sched != null)
        {
            close_all();
        }
    }
    
    /**
     * Accepts sockets only before the simulation starts; add_user returns -1 when full, 0 for user
     * A and otherwise B.
     */
    void start_connection_thread(Socket sock)
    {    
        String user_address;
        if (!sched.is_running())
        {
            int newuser = sched.add_user(sock);
            if (newuser == -1)
            {
              // already two users connected - reject
                Log("Connection rejected - channel already has two users\n");  
                try { sock.close(); } catch (Exception e) { }
            }
            else
            {    
                user_address = sock.getInetAddress().getHostAddress() + ":" + 
                                   sock.getPort();
                Log("Connection from " + user_address + " will be user " +
                    (newuser == 0 ? "A\n" : "B\n"));
                if (newuser == 0)
                    jTextUser1.setText(user_address);
                else
                    jTextUser2.setText(user_address);
                // The second accepted user triggers start_simulation; later connections are turned
                // away by the is_running branch below.
                if (sched.count() == 2)
                    sched.start_simulation();
            }    
        }
        else
        {    
            Log("Simulation is already running - ignored\n");
            try { sock.close(); } catch (Exception e) { }
        }    
    }    
    
    void receive_message(Terminal_conn s, String msg)
    {   
        // receive message from a connected user; close_all may have cleared sched meanwhile
        Scheduler sc = sched;
        // A false return from handle_socket_event ends the whole channel.
        if ((sc != null) && !sc.handle_socket_event(s,msg))
        {
            close_all();
        }
    }    
    
    /**
     * Only a registered user's lost connection ends the channel; the loss is logged only while the
     * simulation is running, but close_all runs either way.
     */
    synchronized void connection_thread_ended(Terminal_conn s)
    {        
        if (sched != null)
            if (sched.user_is_active(s)) 
            {
                try
                {    
                    if (sched.is_running())
                        Log("Connection to process "+s.nodeName()+" was lost - ending simulation\n");
                    close_all();
                }    
                catch (Exception e)
                { Log("Exception :" + e + "\n"); }
            }        
    }    

    /**
     * Returns true only when the user approves a file and the stream opens; cancel or any
     * exception returns false.
     */
    private boolean start_writing_to_file()
    {
        try
        {
            if (jFileChooser1.showSaveDialog(this) == JFileChooser.APPROVE_OPTION)
            {
                f = jFileChooser1.getSelectedFile();
                // os is still unset here, so this line goes only to the console and text area.
                Log("Writing to: " + f + "\n");
                // FileOutputStream without append truncates an existing file; text is encoded as
                // ISO-8859-1.
                os = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(f),"8859_1"));
                jTextWriteFile.setText(f.getAbsolutePath());
                return true;
            }    
        }
        catch (Exception e)
        {
            System.err.println("Error selecting output file: " + e);
        }
        return false;    
    }    
    
    /**
     * os is nulled before logging, so "Stopped writing" is not written to the closed stream. The
     * path field is cleared even when nothing was open.
     */
    private void stop_writing_to_file()
    {
        try
        {    
            if (os != null)
            {
                os.close();
                os = null;
                f = null;
                Log("Stopped writing\n");
            }    
        }    
        catch (Exception e)
        {
            System.err.println("Error: " + e);
        }   
        jTextWriteFile.setText("");
    }

   /**
    * @param args the command line arguments
    */
   public static void main(String args[]) {
       /* Set the Nimbus look and feel */
       //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
       /* If Nimbus is not available, stay with the default look and feel. */
       try {
           // Uses Nimbus if installed; otherwise the default look and feel stays.
           for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
               if ("Nimbus".equals(info.getName())) {
                   javax.swing.UIManager.setLookAndFeel(info.getClassName());
                   break;
               }
           }
       } catch (ClassNotFoundException ex) {
           java.util.logging.Logger.getLogger(Channel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
       } catch (InstantiationException ex) {
           java.util.logging.Logger.getLogger(Channel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
       } catch (IllegalAccessException ex) {
           java.util.logging.Logger.getLogger(Channel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
       } catch (javax.swing.UnsupportedLookAndFeelException ex) {
           java.util.logging.Logger.getLogger(Channel.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
       }
       //</editor-fold>

       /* Create and display the form */
       java.awt.EventQueue.invokeLater(new Runnable() {
           public void run() {
               // The window is built and shown on the event dispatch thread.
               new Channel().setVisible(true);
           }
       });
   }

   // Variables declaration//GEN-BEGIN:variables
   private javax.swing.JButton jButtonClear;
   private javax.swing.JCheckBox jCheckBoxDebug;
   private javax.swing.JCheckBox jCheckEndSimul;
   private javax.swing.JFileChooser jFileChooser1;
   private javax.swing.JLabel jLabel1;
   private javax.swing.JLabel jLabel2;
   private javax.swing.JLabel jLabel3;
   private javax.swing.JLabel jLabel5;
   private javax.swing.JLabel jLabel6;
   private javax.swing.JLabel jLabel7;
   private javax.swing.JLabel jLabel8;
   private javax.swing.JPanel jPanel1;
   private javax.swing.JPanel jPanel2;
   private javax.swing.JPanel jPanel3;
   private javax.swing.JScrollPane jScrollPane1;
   /**
    * Log area that Log appends to and Clear empties.
    */
   private javax.swing.JTextArea jTextArea1;
   private javax.swing.JTextField jTextDataDelay;
   private javax.swing.JTextField jTextDelay;
   private javax.swing.JTextField jTextIP;
   private javax.swing.JTextField jTextPER;
   private javax.swing.JTextField jTextPort;
   private javax.swing.JTextField jTextUser1;
   private javax.swing.JTextField jTextUser2;
   private javax.swing.JTextField jTextWriteFile;
   private javax.swing.JToggleButton jToggleButtonActive;
   private javax.swing.JToggleButton jToggleButtonToFile;
   // End of variables declaration//GEN-END:variables
}
