/*
 * Tests BaseDatos directly against a local MySQL qr_app database and starts each test with the
 * data tables emptied. registro builds records with hashed passwords the way the server does.
 * invitacion builds the full request array that invitacionR expects. conexionesCerradas checks
 * that a rejected insert leaves no database session open. The tests fix the rules the jobs depend
 * on: residents are unique per cedula and ciudadela, visitors register once, logins match the
 * password, and invitations are listed by their date window.
 */
package distribuidos;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import org.junit.Before;
import org.junit.Test;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Rules the jobs rest on, against the qr_app database loaded from qr_app.sql.
 */
public class BaseDatosTest {

    /**
     * JUnit 4 creates a new test-class instance for each test, so each test gets its own
     * BaseDatos.
     */
    private final BaseDatos baseDatos = new BaseDatos();

    //vacia las tablas de datos
    @Before
    public void vaciar() throws Exception {
        vaciarTablas();
    }

    /**
     * It is static so ServidorTest can empty the same tables before starting its server. The
     * ciudadela list is not cleared, so names such as Urdesa stay available.
     */
    static void vaciarTablas() throws Exception {
        try (Connection cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
                Statement sentencia = cnx.createStatement()) {
            for (String tabla : new String[]{"info_residentes", "info_visitantes", "info_invitaciones_norm", "info_invitaciones"}) {
                sentencia.executeUpdate("DELETE FROM `" + tabla + "`");
            }
        }
    }

    //espera hasta dos segundos a que no quede otra conexion de qradmin abierta
    private static boolean conexionesCerradas() throws Exception {
        // Any other session of the same database user, from any program, counts. Polling 20 times
        // at 100 ms makes up the two seconds, and CONNECTION_ID() leaves this check's own session
        // out of the count.
        try (Connection cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
                PreparedStatement consulta = cnx.prepareStatement("SELECT COUNT(*) FROM information_schema.PROCESSLIST WHERE USER='qradmin' AND ID<>CONNECTION_ID()")) {
            for (int i = 0; i < 20; i++) {
                // The same prepared statement runs again on each pass, so the count is re-read
                // from the process list every time.
                ResultSet resultado = consulta.executeQuery();
                resultado.next();
                if (resultado.getInt(1) == 0) {
                    return true;
                }
                Thread.sleep(100);
            }
        }
        return false;
    }

    //registro con la contraseña cifrada, como lo arma el servidor
    private static Registro registro(String cedula, String sexo, String ciudadela) {
        // Every record uses the password "clave" but gets a fresh salt, so consulta has to match
        // "clave" against differing hashes.
        return new Registro(cedula, "Ana", "Lopez", sexo, "ana@mail.ec", "0991234567", "1990-05-01",
                BCrypt.hashpw("clave", BCrypt.gensalt()), ciudadela);
    }

    private static String[] invitacion(String visitante, String inicio, String hasta, String ciudadela) {
        // The order is: job name, resident cedula, visitor cedula, names, surnames, email, start,
        // end, ciudadela. The resident is always 0100000001.
        return new String[]{"invitacionR", "0100000001", visitante, "Luis", "Mora", "luis@mail.ec", inicio, hasta, ciudadela};
    }

    @Test
    public void residenteUnaVezPorCiudadela() throws Exception {
        assertTrue(baseDatos.conectar(registro("0100000001", "Femenino", "Urdesa")));
        assertFalse(baseDatos.conectar(registro("0100000001", "Femenino", "Urdesa")));
        // This runs right after a rejected duplicate, so a rejection path that kept its connection
        // open fails the test here.
        assertTrue(conexionesCerradas());
        assertTrue(baseDatos.conectar(registro("0100000001", "Femenino", "Los Ceibos")));
        // An unknown ciudadela is refused even for a new cedula.
        assertFalse(baseDatos.conectar(registro("0100000002", "Femenino", "No Existe")));
    }

    @Test
    public void visitanteUnaSolaVez() throws Exception {
        assertTrue(baseDatos.conectar1(registro("0200000001", "", "")));
        assertFalse(baseDatos.conectar1(registro("0200000001", "", "")));
        assertTrue(conexionesCerradas());
    }

    @Test
    public void consultaPorContraseña() throws Exception {
        baseDatos.conectar(registro("0100000001", "Masculino", "Urdesa"));
        baseDatos.conectar(registro("0100000001", "Masculino", "La Alborada"));
        baseDatos.conectar1(registro("0200000001", "", ""));
        // Row order is not fixed, so the rows are sorted before comparing. split drops the empty
        // piece after the last ";", so the two resident rows become exactly two elements, each
        // starting with 0.
        String[] registros = baseDatos.consulta("0100000001", "clave").split(";");
        Arrays.sort(registros);
        assertArrayEquals(new String[]{"0,0100000001,La Alborada", "0,0100000001,Urdesa"}, registros);
        // A visitor row starts with 1 and has Visitante in place of a ciudadela. It is compared
        // unsplit, so the trailing ";" remains.
        assertEquals("1,0200000001,Visitante;", baseDatos.consulta("0200000001", "clave"));
        // A wrong password gives an empty string, not "error".
        assertEquals("", baseDatos.consulta("0100000001", "otra"));
    }

    @Test
    public void unaInvitacionActivaPorCiudadela() throws Exception {
        assertTrue(baseDatos.invitacionR(invitacion("0200000001", "2000-01-01 08:00:00", "2099-01-01 08:00:00", "Urdesa")));
        // Repeating the same visitor, ciudadela and window is refused.
        assertFalse(baseDatos.invitacionR(invitacion("0200000001", "2000-01-01 08:00:00", "2099-01-01 08:00:00", "Urdesa")));
        assertTrue(conexionesCerradas());
    }

    @Test
    public void invitacionesSegunFechas() throws Exception {
        // The residents are registered first because each listed invitation shows the resident's
        // names, joined with a space, as "Ana Lopez".
        baseDatos.conectar(registro("0100000001", "Femenino", "Urdesa"));
        baseDatos.conectar(registro("0100000001", "Femenino", "Los Ceibos"));
        baseDatos.conectar(registro("0100000001", "Femenino", "La Alborada"));
        baseDatos.invitacionR(invitacion("0200000001", "2099-01-01 08:00:00", "2099-02-01 08:00:00", "Urdesa"));
        baseDatos.invitacionR(invitacion("0200000001", "2000-01-01 08:00:00", "2099-01-01 08:00:00", "Los Ceibos"));
        baseDatos.invitacionR(invitacion("0200000001", "2000-01-01 08:00:00", "2000-02-01 08:00:00", "La Alborada"));
        String texto = baseDatos.invitaciones("0200000001");
        assertEquals(2, texto.split(";").length);
        // The future window is listed as No Activa and the window that covers now as Activa. The
        // window that has already ended is left out, which is why exactly two entries are
        // expected. The regex accepts either order and does not check the third field.
        assertTrue(texto, texto.matches("(Urdesa,Ana Lopez,[^;]*,No Activa,0100000001;|Los Ceibos,Ana Lopez,[^;]*,Activa,0100000001;){2}"));
    }

    @Test
    public void registroCompleto() throws Exception {
        baseDatos.conectar(registro("0100000001", "Femenino", "Urdesa"));
        baseDatos.conectar1(registro("0200000001", "", ""));
        // The resident record lists the registered fields in order, then the literals P and N,
        // then the ciudadela, and leaves out the password. The visitor record ends with an empty
        // field after Visitante.
        assertEquals("0100000001,Ana,Lopez,Femenino,ana@mail.ec,0991234567,1990-05-01,P,N,Urdesa", baseDatos.Busuarios("0100000001", "Urdesa"));
        assertEquals("0200000001,Ana,Lopez,A,Visitante,", baseDatos.Busuarios("0200000001", "Visitante"));
    }
}
