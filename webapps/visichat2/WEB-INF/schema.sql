-- Tables of the visichat2 webapp for MariaDB/MySQL, with the prefix that visichat2.xml configures (vc_).
-- Load with: mysql -u visichat -pvisichat visichat < webapps/visichat2/WEB-INF/schema.sql

CREATE TABLE vc_setting (
	set_property VARCHAR(64) NOT NULL PRIMARY KEY,
	set_value TEXT NOT NULL
);

CREATE TABLE vc_members (
	id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	username VARCHAR(40) NOT NULL,
	passmd5 VARCHAR(64) NOT NULL
);

CREATE TABLE vc_members_info (
	visi_chat_user_id INT NOT NULL PRIMARY KEY,
	visi_chat_user_banned TINYINT NOT NULL DEFAULT 0,
	visi_chat_timely_ban BIGINT NOT NULL DEFAULT 0,
	visi_chat_email_verified TINYINT NOT NULL DEFAULT 0,
	visi_chat_paid_user VARCHAR(16) NOT NULL DEFAULT '0',
	visi_chat_is_mod TINYINT NOT NULL DEFAULT 0,
	visi_chat_expire BIGINT NOT NULL DEFAULT 0,
	visi_chat_invisible TINYINT NOT NULL DEFAULT 0,
	visi_chat_allow_invisible TINYINT NOT NULL DEFAULT 0,
	visi_chat_online_sec BIGINT NOT NULL DEFAULT 0,
	visi_chat_last_online VARCHAR(16) NULL,
	visi_chat_is_online TINYINT NOT NULL DEFAULT 0,
	visi_chat_salt VARCHAR(16) NOT NULL DEFAULT '',
	visi_chat_user_ip VARCHAR(64) NOT NULL DEFAULT '',
	visi_chat_login_time BIGINT NOT NULL DEFAULT 0,
	visi_chat_credits FLOAT NOT NULL DEFAULT 0
);

CREATE TABLE vc_online_users (
	visi_online_userid INT NOT NULL,
	visi_online_username VARCHAR(40) NOT NULL,
	visi_online_login_time BIGINT NOT NULL,
	visi_online_salt VARCHAR(16) NOT NULL,
	visi_client_id VARCHAR(32) NOT NULL,
	visi_room_id INT NOT NULL DEFAULT 0
);

CREATE TABLE vc_rooms (
	room_id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
	room_name VARCHAR(64) NOT NULL,
	room_type CHAR(1) NOT NULL DEFAULT 'c',
	room_public TINYINT NOT NULL DEFAULT 1,
	room_capacity INT NULL,
	room_key VARCHAR(64) NULL,
	room_creator INT NOT NULL DEFAULT 0,
	room_cam TINYINT NOT NULL DEFAULT 0,
	room_voice TINYINT NOT NULL DEFAULT 0,
	room_draw TINYINT NOT NULL DEFAULT 0,
	room_premium TINYINT NOT NULL DEFAULT 0,
	room_adult TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE vc_room_users (
	userid INT NOT NULL,
	roomid INT NOT NULL,
	room_lock TINYINT NOT NULL DEFAULT 0
);

CREATE TABLE vc_friend_list (
	username VARCHAR(40) NOT NULL,
	friendname VARCHAR(40) NOT NULL
);

CREATE TABLE vc_block_list (
	username VARCHAR(40) NOT NULL,
	blockname VARCHAR(40) NOT NULL
);

CREATE TABLE vc_banip (
	ip VARCHAR(64) NOT NULL
);

CREATE TABLE vc_bancountry (
	b_code VARCHAR(8) NOT NULL
);

CREATE TABLE vc_ip2country (
	i_from BIGINT NOT NULL,
	i_to BIGINT NOT NULL,
	i_code VARCHAR(8) NOT NULL,
	i_name VARCHAR(64) NOT NULL
);

CREATE TABLE vc_gallery_movies (
	movie VARCHAR(128) NOT NULL
);

CREATE TABLE vc_transactions (
	tra_sender_id INT NOT NULL,
	tra_receiver_id INT NOT NULL,
	tra_amount FLOAT NOT NULL,
	tra_reason INT NOT NULL,
	tra_date BIGINT NOT NULL
);

CREATE TABLE vc_reports (
	r_type INT NOT NULL,
	username VARCHAR(40) NOT NULL,
	r_ip VARCHAR(64) NOT NULL,
	r_date BIGINT NOT NULL,
	r_var TEXT NOT NULL,
	u_ip VARCHAR(64) NOT NULL
);

CREATE TABLE vc_log_history (
	username VARCHAR(40) NOT NULL,
	room VARCHAR(64) NOT NULL,
	l_message TEXT NOT NULL,
	l_date BIGINT NOT NULL,
	l_ip VARCHAR(64) NOT NULL,
	l_to VARCHAR(40) NOT NULL,
	l_access INT NOT NULL
);
