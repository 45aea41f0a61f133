/*
 * Stores and reads residents, visitors, ciudadelas and invitations in a MySQL database through
 * JDBC, taking form data in and giving delimited text out. Every method loads the driver, opens a
 * connection into the shared cnx field, runs prepared statements and closes it. Because all
 * methods share that one cnx field, one instance must not run two calls at the same time.
 * Ciudadela names coming from forms are turned into ids by looking them up in the ciudadelas
 * table. Most readers build strings where records end in ';' and fields are split by ',', for the
 * caller to take apart.
 */
package distribuidos;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.mindrot.jbcrypt.BCrypt;

/**
 * Each public method opens its own connection into cnx and closes it before it returns. Methods
 * returning boolean close it and turn every exception into false. The rest pass exceptions on to
 * the caller and leave cnx open.
 */
public class BaseDatos {

    //atributo de conexion
    private Connection cnx = null;

    //cierra la conexion cuando un error corta el metodo
    private void cerrar() {
        // Close errors are swallowed so cerrar can run inside a catch block without raising a
        // second exception. If getConnection itself failed, cnx still holds the previous call's
        // connection, already closed, and JDBC makes closing it again do nothing.
        try {
            if (cnx != null) {
                cnx.close();
            }
        } catch (Exception ex) {
        }
    }

    //registra un residente
    public boolean conectar(Registro registro) {

        // Any value other than exactly "Masculino" becomes "F", including other spellings or case.
        // A null sexo throws here, before the try, so that exception reaches the caller instead of
        // becoming false.
        String sexo = "";
        //coloca el sexo como caracteres
        if (registro.getSexo().equals("Masculino")) {
            sexo = "M";

        } else {
            sexo = "F";
        }
        try {
            //prepara la conexion a la bd
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
            //ejecuta consultas
            cnx.createStatement();
            PreparedStatement consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
            ResultSet resultado = consulta.executeQuery();
            // Every ciudadela row is scanned, and the last one whose name equals the form's
            // ciudadela wins. With no match, id stays "" and that empty value is written as
            // id_ciudadela.
            String id = "";
            //hace un comparamient y pilla el id de la ciudadela
            while (resultado.next()) {
                if (resultado.getString("ciudadelas").equals(registro.getCiudadela())) {
                    id = resultado.getString("id");
                }
            }
            //comprueba si existe
            //consulta de existencia
            String comando = "";
            // The join makes the duplicate check per ciudadela: the same cedula can register in
            // several ciudadelas but only once in each. A hit returns false and inserts nothing.
            consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=? and b.ciudadelas=?");
            consulta.setString(1, String.valueOf(registro.getCedula()));
            consulta.setString(2, String.valueOf(registro.getCiudadela()));
            resultado = consulta.executeQuery();
            if (resultado.next()) {
                cnx.close();
                return false;
            } else {
                //consulta para insertar
                comando = "INSERT INTO `info_residentes` (`id`, `nombres`, `apellidos`,`genero`, `correo`, `telefono`, `fecha_nacimiento`, `status`, `invitacion`, `contrasena`, `id_ciudadela`, `fecha_registro`) VALUES (?, ?, ?, ?, ?, ?, ?,'P','N', ?, ?, now())";

                // status 'P' and invitacion 'N' are fixed in the SQL, and fecha_registro comes
                // from the database clock rather than the JVM.
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, String.valueOf(registro.getCedula()));
                consulta.setString(2, String.valueOf(registro.getNombres()));
                consulta.setString(3, String.valueOf(registro.getApellidos()));
                consulta.setString(4, sexo);
                consulta.setString(5, String.valueOf(registro.getEmail()));
                consulta.setString(6, String.valueOf(registro.getCelular()));
                consulta.setString(7, String.valueOf(registro.getFecha()));
                // The password is stored exactly as Registro returns it. consulta later checks it
                // with BCrypt.checkpw, so login only works if this value is already a BCrypt hash.
                consulta.setString(8, String.valueOf(registro.getContraseña()));
                consulta.setString(9, id);

                //ejecutamos las consultas
                consulta.executeUpdate();
                //cerrar la conexion a la base de datos
                cnx.close();
                return true;

            }
        } catch (Exception ex) {

            cerrar();
            return false;
        }

    }
    
    

    //registra un visitante
    public boolean conectar1(Registro registro) {

        try {
            //prepara la conexion a la bd
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
            //ejecuta consultas
            cnx.createStatement();
            
            
            // Visitors are unique by id across the whole table, not per ciudadela, so a second
            // registration with the same cedula returns false.
            PreparedStatement consulta = cnx.prepareStatement("select a.* from `info_visitantes` as a where a.id=?");
            consulta.setString(1, String.valueOf(registro.getCedula()));
            ResultSet resultado = consulta.executeQuery();
            String comando = "";
            if (resultado.next()) {
                cnx.close();
                return false;
            } else {
                //consulta para insertar
                comando = "INSERT INTO `info_visitantes` (`id`, `nombres`, `apellidos`,`contrasena`) VALUES (?, ?, ?, ?)";

                // Only id, names and password are written; every other column of info_visitantes
                // takes its table default.
                consulta = cnx.prepareStatement(comando);
                consulta.setString(1, String.valueOf(registro.getCedula()));
                consulta.setString(2, String.valueOf(registro.getNombres()));
                consulta.setString(3, String.valueOf(registro.getApellidos()));
                consulta.setString(4, String.valueOf(registro.getContraseña()));

                //ejecutamos las consultas
                consulta.executeUpdate();
                //cerrar la conexion a la base de datos
                cnx.close();
                return true;

            }
        } catch (Exception ex) {

            cerrar();
            return false;
        }

    }

    //funcion para hacer las solicitudes
    public boolean invitacion(Registro registro) {

        // No duplicate check is made, so each call adds one more row to info_invitaciones_norm.
        // The ciudadela id is found as in conectar and stays "" when the name is unknown.
        try {
            //prepara la conexion a la bd
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
            //ejecuta consultas
            cnx.createStatement();
            //busca el id de la ciudadela
            PreparedStatement consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");
            ResultSet resultado = consulta.executeQuery();
            String id = "";
            while (resultado.next()) {
                if (resultado.getString("ciudadelas").equals(registro.getCiudadela())) {
                    id = resultado.getString("id");
                }
            }

            //consulta para insertar
            String comando = "INSERT INTO `info_invitaciones_norm` (`id_residente`, `nombres`, `apellidos`,`correo`,`fecha`,`id_ciudadela`) VALUES (?, ?, ?, ?, now(), ?)";

            consulta = cnx.prepareStatement(comando);
            consulta.setString(1, String.valueOf(registro.getCedula()));
            consulta.setString(2, String.valueOf(registro.getNombres()));
            consulta.setString(3, String.valueOf(registro.getApellidos()));
            consulta.setString(4, String.valueOf(registro.getEmail()));
            consulta.setString(5, id);

            //ejecutamos las consultas
            consulta.executeUpdate();
            //cerrar la conexion a la base de datos
            cnx.close();
            return true;
        } catch (Exception ex) {

            cerrar();
            return false;
        }
    }

    //registra una invitacion si el visitante no tiene ya una activa en la ciudadela
    public boolean invitacionR(String[] invitacion) {

        // The array is read by position: 1 resident id, 2 visitor id, 3 nombres, 4 apellidos, 5
        // correo, 6 start, 7 end, 8 ciudadela name; index 0 is never read. A shorter array or a
        // null element throws, which the catch turns into false.
        try {
            //prepara la conexion a la bd
            Class.forName("com.mysql.jdbc.Driver");
            cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
            //ejecuta consultas
            cnx.createStatement();
            // Loads every active invitation with its ciudadela name, for the duplicate scan below.
            PreparedStatement consulta = cnx.prepareStatement("select a.id_visitante,a.id_ciudadela,a.status, b.* from `info_invitaciones` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.status='A'");
            ResultSet resultado = consulta.executeQuery();

            String id = "";
            //busca el id de la ciudadela
            PreparedStatement busqueda = cnx.prepareStatement("SELECT id FROM `ciudadelas` where ciudadelas=?");
            // Trimming makes the lookup ignore spaces around the name. If no ciudadela has that
            // name, id stays "" and the insert below stores "".
            busqueda.setString(1, invitacion[8].trim());
            ResultSet fila = busqueda.executeQuery();
            if (fila.next()) {
                id = fila.getString("id");
            }
            boolean Activa = true;

            //comprobar si ya tiene
            while (resultado.next()) {
                // A joined row with the requested name carries that ciudadela's id. When names are
                // unique, this is the same value the lookup above already found.
                if (resultado.getString("ciudadelas").equals(invitacion[8].trim())) {
                    id = resultado.getString("id");
                }
                // Only active ('A') invitations are scanned. id is the ciudadela id of
                // invitacion[8], so a row is rejected when its visitor and ciudadela equal those of
                // the new invitation. Activa is never changed, so it never filters anything.
                if (Activa == true && resultado.getString("id_visitante").equals(invitacion[2].trim()) && resultado.getString("id_ciudadela").equals(id)) {
                    cnx.close();
                    return false;
                }
            }

            //consulta para insertar
            String comando = "INSERT INTO `info_invitaciones` (`id_residente`,`id_visitante`, `nombres`, `apellidos`,`correo`,`fecha_solicitud`,`fecha_inicio`,`fecha_hasta`,`id_ciudadela`) VALUES (?, ?, ?, ?, ?, now(), ?, ?, ?)";

            // fecha_solicitud comes from now(). The start and end values are passed as text for
            // the database to convert, so their format must be one the column accepts.
            consulta = cnx.prepareStatement(comando);
            consulta.setString(1, invitacion[1].trim());
            consulta.setString(2, invitacion[2].trim());
            consulta.setString(3, invitacion[3].trim());
            consulta.setString(4, invitacion[4].trim());
            consulta.setString(5, invitacion[5].trim());
            consulta.setString(6, invitacion[6].trim());
            consulta.setString(7, invitacion[7].trim());
            consulta.setString(8, id);

            //ejecutamos las consultas
            consulta.executeUpdate();
            //cerrar la conexion a la base de datos
            cnx.close();
            return true;
        } catch (Exception ex) {

            cerrar();
            return false;
        }
    }

    //coge las invitaciones activas
    public String invitaciones(String usuario) throws Exception {

        String texto = "";
        //prepara la conexion a la bd
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
        //ejecuta consultas

        cnx.createStatement();
        // Joins each active invitation with its ciudadela and with the resident who issued it in
        // that same ciudadela. An invitation whose resident has no row there is left out.
        PreparedStatement consulta = cnx.prepareStatement("select a.*, b.ciudadelas ,c.nombres as 'nombres1',c.apellidos as 'apellidos1' from `info_invitaciones` as a,`ciudadelas` as b ,`info_residentes` as c where b.id = a.id_ciudadela and a.status='A' and c.id_ciudadela=a.id_ciudadela and c.id=a.id_residente and a.id_visitante=?");
        consulta.setString(1, usuario);
        // Prints the prepared statement, with its parameter, to standard output on every call.
        System.out.println(consulta);
        ResultSet resultado = consulta.executeQuery();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // "E dd MMM" writes the day and month names in the JVM's default locale.
        SimpleDateFormat formatter = new SimpleDateFormat("E dd MMM");
        SimpleDateFormat formatter1 = new SimpleDateFormat("HH:mm");
        while (resultado.next()) {
            Date date = new Date();
            // substring(0, 19) keeps exactly "yyyy-MM-dd HH:mm:ss" and drops any fraction such as
            // ".0" that getString may add. A shorter or null value throws out of the method.
            Date date2 = dateFormat.parse(resultado.getString("fecha_hasta").substring(0, 19));
            Date date1 = dateFormat.parse(resultado.getString("fecha_inicio").substring(0, 19));
            String fecha = formatter.format(date1) + " desde las " + formatter1.format(date1);
            String fecha1 = formatter.format(date2) + " hasta las " + formatter1.format(date2);
            // compareTo is negative while the current time is before the given date, so valor < 0
            // means the end time has not passed yet.
            int valor = date.compareTo(date2);
            int valor1 = date.compareTo(date1);

            // Invitations whose end has already passed are skipped even though their status is
            // still 'A'.
            if (valor < 0) {
                texto = texto + resultado.getString("ciudadelas") + ",";
                texto = texto + resultado.getString("nombres1") + " " + resultado.getString("apellidos1") + ",";

                texto = texto + fecha + "-" + fecha1 + ",";

                // A start still in the future gives "No Activa"; otherwise "Activa". Example:
                // start 10:00, end 18:00, now 12:00 gives valor < 0 and valor1 > 0, so the
                // invitation is listed as Activa.
                if (valor1 < 0) {

                    texto = texto + "No Activa,";

                } else {
                    texto = texto + "Activa,";
                }
                // Each record reads ciudadela,resident name,start-end,state,resident id; and is
                // closed by ';'. An empty result means no current invitations.
                texto = texto + resultado.getString("id_residente") + ";";

            }

        }

        cnx.close();
        return texto;
    }

    //consulta si se loguearon bien
    public String consulta(String usuario, String contraseña) throws Exception {
        String texto = "";
        //prepara la conexion a la bd
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
        //ejecuta consultas
        cnx.createStatement();
        // Loads every resident with a ciudadela and compares ids in Java instead of filtering in
        // SQL.
        PreparedStatement consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela ");
        // acum is never changed, so the visitor search below runs every time, even after a
        // resident match.
        int acum = 2;
        ResultSet resultado = consulta.executeQuery();
        while (resultado.next()) {
            if (resultado.getString("id").equals(usuario)) {
                // checkpw hashes the given password with the stored hash's salt and compares the
                // two. A stored value that is not a valid BCrypt hash throws, and that ends the
                // whole login.
                boolean s = BCrypt.checkpw(contraseña, resultado.getString("contrasena"));
                if (s) {
                    // One "0,id,ciudadela;" record is added for each ciudadela where the id and
                    // password match, so a resident of two ciudadelas gets two records.
                    texto = texto + "0,";
                    texto = texto + resultado.getString("id") + ',';
                    texto = texto + resultado.getString("ciudadelas") + ';';
                }

            }

        }
        if (acum == 2) {
            // Visitor matches add "1,id,Visitante;". A person who is both resident and visitor
            // with the same password gets records of both kinds, and "" means no match at all.
            consulta = cnx.prepareStatement("SELECT * FROM `info_visitantes`");
            resultado = consulta.executeQuery();
            while (resultado.next()) {
                if (resultado.getString("id").equals(usuario)) {
                    boolean s = BCrypt.checkpw(contraseña, resultado.getString("contrasena"));
                    if (s) {
                        texto = texto + "1,";
                        texto = texto + resultado.getString("id") + ',';
                        texto = texto + "Visitante;";
                    }

                }

            }
        }
        cnx.close();
        return texto;
    }

    //consultas
    //busca ciudadelsa 
    public String Bciudadela() throws Exception {

        //prepara la conexion a la bd
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
        //ejecuta consultas
        cnx.createStatement();
        PreparedStatement consulta = cnx.prepareStatement("SELECT * FROM `ciudadelas`");

        ResultSet resultado = consulta.executeQuery();
        String ciudadela = "";
        while (resultado.next()) {

            // Names are joined in the order the database returns them, each followed by ';'. An
            // empty table gives "".
            ciudadela = ciudadela + resultado.getString("ciudadelas") + ";";
        }
        cnx.close();
        return ciudadela;
    }

    //busca por cedula los usuarios
    public String Busuarios(String cedula) throws Exception {

        //prepara la conexion a la bd
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
        //ejecuta consultas
        cnx.createStatement();
        int acum = 0;
        PreparedStatement consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");
        consulta.setString(1, cedula);
        ResultSet resultado = consulta.executeQuery();
        String registro = "";
        //junta las ciudadelas en las que esta registrado
        while (resultado.next()) {
            // Gives one name per ciudadela where the cedula is registered, each ending in ';'. An
            // unknown cedula gives "".
            registro = registro + resultado.getString("ciudadelas") + ";";

        }

        cnx.close();

        return registro;
    }

    //busca la informacion completa
    public String Busuarios(String cedula, String ciudadela) throws Exception {

        //prepara la conexion a la bd
        Class.forName("com.mysql.jdbc.Driver");
        cnx = DriverManager.getConnection("jdbc:mysql://localhost/qr_app", "qradmin", "CHANGE_ME");
        //ejecuta consultas
        cnx.createStatement();
        int acum = 0;
        String registro = "";
        // "Visitante" is the label consulta writes as the third field of a visitor login, so a
        // caller can pass that field straight back here.
        if (ciudadela.equals("Visitante")) { //busca visitante
            PreparedStatement consulta = cnx.prepareStatement("SELECT a.* from `info_visitantes` as a where a.id=?");
            consulta.setString(1, cedula);
            ResultSet resultado = consulta.executeQuery();
            while (resultado.next()) {
                // A visitor record has five fields, each followed by a comma, including a trailing
                // one after "Visitante".
                registro = registro + resultado.getString("id") + ",";
                registro = registro + resultado.getString("nombres") + ",";
                registro = registro + resultado.getString("apellidos") + ",";
                registro = registro + resultado.getString("status") + ",";
                registro = registro + "Visitante,";
            }
        } else {//busca informacion residente
            PreparedStatement consulta = cnx.prepareStatement("select a.*, b.ciudadelas from `info_residentes` as a,`ciudadelas` as b where b.id = a.id_ciudadela and a.id=?");
            consulta.setString(1, cedula);
            ResultSet resultado = consulta.executeQuery();
            String genero = "";
            //arma el registro del residente en la ciudadela pedida
            while (resultado.next()) {

                // Only the row for the requested ciudadela is used. "F" maps to Femenino and any
                // other value to Masculino, the reverse of the mapping in conectar; a null genero
                // throws.
                if (ciudadela.equals(resultado.getString("ciudadelas"))) {
                    if (resultado.getString("genero").equals("F")) {
                        genero = "Femenino";
                    } else {
                        genero = "Masculino";
                    }
                    registro = registro + resultado.getString("id") + ",";
                    registro = registro + resultado.getString("nombres") + ",";
                    registro = registro + resultado.getString("apellidos") + ",";
                    registro = registro + genero + ",";
                    registro = registro + resultado.getString("correo") + ",";
                    registro = registro + resultado.getString("telefono") + ",";
                    registro = registro + resultado.getString("fecha_nacimiento") + ",";
                    registro = registro + resultado.getString("status") + ",";
                    registro = registro + resultado.getString("invitacion") + ",";
                    // A resident record has ten fields and no closing separator. An unknown cedula
                    // or ciudadela leaves the result as "".
                    registro = registro + resultado.getString("ciudadelas");

                }

            }

        }
        cnx.close();
        return registro;
    }

}

//tabla informacion residetes: id,nombre,apellido,genero,correo,telefono,fecha_nacimeinto,status,invitacion,clave,id_ciudadela,fecha_inserción
