/*
 * Runs a single-threaded TCP server that answers one request per connection. main accepts
 * connections one after another, reads one line and passes it to atender. atender splits the line
 * on commas, picks a BaseDatos job by the first field and turns the result into a string. registro
 * maps fields 1 to 9 onto a Registro and hashes the password on the way. A failure on one
 * connection is printed and the loop goes on to the next client.
 */
package distribuidos;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Starts the back end. Listens on a TCP port (the first argument, 5000 when there is none) and,
 * for each connection, reads one request line, writes one answer line and closes it. A request is
 * the method's name followed by its arguments, all separated by commas.
 */
public class Servidor {

    public static void main(String[] args) throws Exception {
        // A non-numeric argument makes parseInt throw before the server socket opens, so main ends
        // without listening.
        int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        try (ServerSocket servidor = new ServerSocket(puerto)) {
            //atiende una conexion tras otra
            while (true) {
                // The client socket closes after one answer, and clients are served strictly in
                // turn, so a slow client delays all the others.
                try (Socket cliente = servidor.accept()) {
                    BufferedReader entrada = new BufferedReader(new InputStreamReader(cliente.getInputStream(), StandardCharsets.UTF_8));
                    // Autoflush makes println send the answer before the try block closes the
                    // socket.
                    PrintWriter salida = new PrintWriter(new OutputStreamWriter(cliente.getOutputStream(), StandardCharsets.UTF_8), true);
                    // If the client closes without sending a line, readLine returns null and the
                    // split in atender throws, so the answer is "error".
                    salida.println(atender(entrada.readLine()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    //ejecuta la solicitud con una BaseDatos nueva y devuelve la respuesta
    static String atender(String linea) {
        try {
            // The limit -1 keeps trailing empty fields.
            // "conectar1,0400000001,Luis,Mora,,,,,clave2," gives ten fields with campos[9] empty.
            // Without the limit it would give nine, and registro would fail on campos[9].
            String[] campos = linea.split(",", -1);
            // Each request gets its own BaseDatos, so nothing in this class carries over between
            // requests.
            BaseDatos baseDatos = new BaseDatos();
            switch (campos[0]) {
                case "conectar":
                    // Boolean results travel as the text "true" or "false".
                    return String.valueOf(baseDatos.conectar(registro(campos)));
                case "conectar1":
                    return String.valueOf(baseDatos.conectar1(registro(campos)));
                case "invitacion":
                    return String.valueOf(baseDatos.invitacion(registro(campos)));
                case "invitacionR":
                    // Unlike the other jobs, invitacionR receives the whole array, including the
                    // job name at index 0.
                    return String.valueOf(baseDatos.invitacionR(campos));
                case "invitaciones":
                    return baseDatos.invitaciones(campos[1]);
                case "consulta":
                    return baseDatos.consulta(campos[1], campos[2]);
                case "Bciudadela":
                    return baseDatos.Bciudadela();
                case "Busuarios":
                    // cedula sola: sus ciudadelas; cedula y ciudadela: el registro completo
                    return campos.length == 2 ? baseDatos.Busuarios(campos[1]) : baseDatos.Busuarios(campos[1], campos[2]);
                default:
                    return "error";
            }
        } catch (Exception ex) {
            // Missing fields, such as a "consulta" with only a cedula, throw an index exception
            // here, so the client sees "error" and not "false".
            ex.printStackTrace();
            return "error";
        }
    }

    //arma el registro con la contraseña ya cifrada, para que consulta la compare con BCrypt
    private static Registro registro(String[] campos) {
        // A request needs at least ten fields. gensalt gives a new salt on each call, so the same
        // password is stored with a different hash every time.
        return new Registro(campos[1], campos[2], campos[3], campos[4], campos[5], campos[6], campos[7],
                BCrypt.hashpw(campos[8], BCrypt.gensalt()), campos[9]);
    }
}
