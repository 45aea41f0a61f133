-- Esquema de la base qr_app que lee y escribe BaseDatos. Se carga las veces que haga falta:
--   mariadb -u root < qr_app.sql
CREATE DATABASE IF NOT EXISTS qr_app CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'qradmin'@'%' IDENTIFIED BY 'CHANGE_ME';
GRANT ALL PRIVILEGES ON qr_app.* TO 'qradmin'@'%';
USE qr_app;

-- ninguna parte del codigo agrega ciudadelas
CREATE TABLE IF NOT EXISTS ciudadelas (
    id INT AUTO_INCREMENT PRIMARY KEY,
    ciudadelas VARCHAR(100) NOT NULL UNIQUE
);
INSERT IGNORE INTO ciudadelas (id, ciudadelas) VALUES (1, 'Los Ceibos'), (2, 'Urdesa'), (3, 'La Alborada');

-- la misma cedula puede registrarse una vez en cada ciudadela
CREATE TABLE IF NOT EXISTS info_residentes (
    id VARCHAR(20) NOT NULL,
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    genero CHAR(1),
    correo VARCHAR(100),
    telefono VARCHAR(20),
    fecha_nacimiento DATE,
    status CHAR(1),
    invitacion CHAR(1),
    contrasena VARCHAR(60),
    id_ciudadela INT NOT NULL,
    fecha_registro DATETIME,
    PRIMARY KEY (id, id_ciudadela)
);

CREATE TABLE IF NOT EXISTS info_visitantes (
    id VARCHAR(20) PRIMARY KEY,
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    status CHAR(1) NOT NULL DEFAULT 'A',
    contrasena VARCHAR(60)
);

-- solicitudes de invitacion
CREATE TABLE IF NOT EXISTS info_invitaciones_norm (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_residente VARCHAR(20),
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    correo VARCHAR(100),
    fecha DATETIME,
    id_ciudadela INT NOT NULL
);

-- invitaciones registradas; 'A' es la invitacion activa
CREATE TABLE IF NOT EXISTS info_invitaciones (
    id INT AUTO_INCREMENT PRIMARY KEY,
    id_residente VARCHAR(20),
    id_visitante VARCHAR(20),
    nombres VARCHAR(100),
    apellidos VARCHAR(100),
    correo VARCHAR(100),
    fecha_solicitud DATETIME,
    fecha_inicio DATETIME,
    fecha_hasta DATETIME,
    id_ciudadela INT NOT NULL,
    status CHAR(1) NOT NULL DEFAULT 'A'
);
