/**
* Data for en lagret server
*/
class Server {
	static final int TYPE_AUTO=0;
	static final int TYPE_MANUELL=1;
	int type;
	String name;
	int port;
	String password;
	int id;
}
