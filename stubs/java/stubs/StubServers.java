/*
 * Starts on this machine what the service talks to: Apache FtpServer, the real FTP server, with
 * the user "read" (password read) and the user "write" (password write), whose home folders are
 * <root>/read and <root>/write, and the JTLZ stand-in (JtlzStub).
 * Arguments, all optional: root folder (target/ftp), FTP port (2121), JTLZ port (8089).
 */
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public class StubServers {

    public static void main(String[] args) throws Exception {
        Path root = Paths.get(args.length > 0 ? args[0] : "target/ftp");
        int ftpPort = args.length > 1 ? Integer.parseInt(args[1]) : 2121;
        int jtlzPort = args.length > 2 ? Integer.parseInt(args[2]) : 8089;
        start(root, ftpPort, jtlzPort);
        System.out.printf("FTP on 127.0.0.1:%d (read: %s, write: %s); JTLZ stand-in on http://127.0.0.1:%d%n",
                ftpPort, root.resolve("read").toAbsolutePath(), root.resolve("write").toAbsolutePath(), jtlzPort);
        Thread.currentThread().join();
    }

    public static void start(Path root, int ftpPort, int jtlzPort) throws Exception {
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        for (String name : List.of("read", "write")) {
            BaseUser user = new BaseUser();
            user.setName(name);
            user.setPassword(name);
            user.setHomeDirectory(Files.createDirectories(root.resolve(name)).toAbsolutePath().toString());
            user.setAuthorities(List.of(new WritePermission()));
            users.save(user);
        }
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        FtpServerFactory factory = new FtpServerFactory();
        factory.addListener("default", listener.createListener());
        factory.setUserManager(users);
        factory.createServer().start();
        new JtlzStub(jtlzPort);
    }
}
