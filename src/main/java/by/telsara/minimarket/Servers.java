package by.telsara.minimarket;

/**
 * Holds the base address of the server the app connects to.
 */
public class Servers {

  String connect_server = "https://shop-server.example"; // основной сервер для работы через мобилу

  public Servers() {}
     
  public String getNativeServer() {
        return System.getProperty("minimarket.server", connect_server);
    }
  
}
