/*
 * Tests each job end to end: Servidor.main runs on a background thread on a free port, and each
 * request is sent as one line over its own connection. The tables are emptied only once before all
 * tests, so each test uses its own cedula from the 03/04 series and the tests cannot interfere in
 * any order. pedirInvitacion also reads the database directly to confirm what was stored.
 */
package distribuidos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job, through a running Servidor.
 */
public class ServidorTest {

    private static int puerto;

    //vacia las tablas y arranca el servidor en un puerto libre
    @BeforeClass
    public static void arrancar() throws Exception {
        BaseDatosTest.vaciarTablas();
        // Port 0 lets the system choose a free port. The socket is closed at once so Servidor can
        // bind that same port.
        try (ServerSocket libre = new ServerSocket(0)) {
            puerto = libre.getLocalPort();
        }
        Thread hilo = new Thread(() -> {
            try {
                // main never returns. If binding fails, the exception is only printed, and the
                // tests then fail when enviar gives up.
                Servidor.main(new String[]{String.valueOf(puerto)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        });
        // A daemon thread lets the JVM exit after the tests even though the server loop never
        // ends.
        hilo.setDaemon(true);
        hilo.start();
    }

    //envia una linea y lee la respuesta, esperando a que el servidor escuche
    private static String enviar(String linea) throws Exception {
        // The server thread may not be listening yet, so a refused connection is retried every 100
        // ms up to 51 attempts, about five seconds. Any other I/O error is thrown at once.
        for (int intento = 0;; intento++) {
            try (Socket socket = new Socket("localhost", puerto)) {
                new PrintWriter(socket.getOutputStream(), true).println(linea);
                // The server answers one line and then closes, so a single readLine reads the
                // whole answer.
                return new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
            } catch (ConnectException ex) {
                if (intento == 50) {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    private static String residente(String cedula, String ciudadela) throws Exception {
        // Builds a ten-field conectar request with the password "clave1". Setup callers ignore the
        // answer.
        return enviar("conectar," + cedula + ",Ana,Lopez,Masculino,ana@mail.ec,0991234567,1990-05-01,clave1," + ciudadela);
    }

    @Test
    public void registrarResidente() throws Exception {
        assertEquals("true", residente("0300000001", "Urdesa"));
    }

    @Test
    public void registrarVisitante() throws Exception {
        // Empty fields keep their positions, and the trailing comma yields an empty ciudadela
        // because the server splits with limit -1.
        assertEquals("true", enviar("conectar1,0400000001,Luis,Mora,,,,,clave2,"));
    }

    @Test
    public void pedirInvitacion() throws Exception {
        // The email is at field 5 and the resident cedula at field 1. The query below checks that
        // they were stored together in info_invitaciones_norm.
        assertEquals("true", enviar("invitacion,0300000002,Luis,Mora,,luis@mail.ec,,,,Urdesa"));
        try (Connection cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME")) {
            PreparedStatement consulta = cnx.prepareStatement("SELECT correo FROM `info_invitaciones_norm` where id_residente=?");
            consulta.setString(1, "0300000002");
            ResultSet fila = consulta.executeQuery();
            assertTrue(fila.next());
            assertEquals("luis@mail.ec", fila.getString("correo"));
        }
    }

    @Test
    public void registrarInvitacion() throws Exception {
        // No resident 0300000003 is registered first, and the invitation is still accepted.
        assertEquals("true", enviar("invitacionR,0300000003,0400000003,Luis,Mora,luis@mail.ec,2000-01-01 08:00:00,2099-01-01 08:00:00,Los Ceibos"));
    }

    @Test
    public void listarInvitaciones() throws Exception {
        residente("0300000004", "La Alborada");
        enviar("invitacionR,0300000004,0400000004,Luis,Mora,luis@mail.ec,2000-01-01 08:00:00,2099-01-01 08:00:00,La Alborada");
        String texto = enviar("invitaciones,0400000004");
        // The regex allows exactly one entry, the active La Alborada invitation.
        assertTrue(texto, texto.matches("La Alborada,Ana Lopez,[^;]*,Activa,0300000004;"));
    }

    @Test
    public void iniciarSesion() throws Exception {
        residente("0300000005", "Urdesa");
        // The password is sent in plain text and matched against the hash stored by the earlier
        // conectar.
        assertEquals("0,0300000005,Urdesa;", enviar("consulta,0300000005,clave1"));
    }

    @Test
    public void listarCiudadelas() throws Exception {
        // contains is used because the ciudadela list is never emptied and holds other names
        // besides Urdesa.
        assertTrue(enviar("Bciudadela").contains("Urdesa;"));
    }

    @Test
    public void ciudadelasDeCedula() throws Exception {
        residente("0300000006", "Urdesa");
        // With a cedula alone, the answer is the list of that resident's ciudadelas.
        assertEquals("Urdesa;", enviar("Busuarios,0300000006"));
    }

    @Test
    public void registroDeUsuario() throws Exception {
        residente("0300000007", "Urdesa");
        // With a cedula and a ciudadela, the answer is the full record, in the same layout that
        // BaseDatosTest checks.
        assertEquals("0300000007,Ana,Lopez,Masculino,ana@mail.ec,0991234567,1990-05-01,P,N,Urdesa", enviar("Busuarios,0300000007,Urdesa"));
    }
}
