package net.wimpi.telnetd.shell;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/** Runs one command through OIio: logs in, calls the routine, answers input requests from
 *  standard input, prints each reply's fields and logs off.
 *  Arguments: server port user password application routine command
 ******************************************************************************/

class OIioExample {

    public static void main (String[] args) throws IOException {
        OIio io = new OIio();
        io.setServer(args[0]);
        io.setPort(Integer.parseInt(args[1]));
        io.setUserName(args[2]);
        io.setPassword(args[3]);
        io.setApplicationName(args[4]);
        io.setRoutine(args[5]);

        String[] reply = io.connect();
        if (reply == null || !reply[0].equals("0")) {
            System.out.println("Login refused: " + (reply == null ? "no connection" : String.join(" | ", reply)));
            return;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        reply = io.callRoutine(args[6]);
        // the second field is the call's status: 3 asks for input, 0 and 4 end the call
        while (reply != null) {
            System.out.println(String.join(" | ", reply));
            if (reply.length < 2 || reply[1].equals("0") || reply[1].equals("4"))
                break;
            reply = reply[1].equals("3") ? io.doResponse(in.readLine()) : io.doContinue();
        }
        io.disconnect();
    }
}
