/*
 * Obtains a login token for channel requests sent through RpcAgent and keeps it in a file under
 * the GraalVM home between runs. login first tries the cached token: it checks the token's age and
 * then verifies it with a channel contents request. Failing that, it takes the user name from the
 * U option, a system property or the environment, and the password from a file, property,
 * environment or console prompt. It then sends the authentication request and stores the returned
 * token. The agent must be set with setAgent before a login, and each token accepted is also
 * handed to the agent. Turning caching off stops writing and deleting the file but not reading it.
 */
package com.oracle.graalvm.component.installer.uln;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.FileTime;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.nio.file.attribute.UserPrincipal;
import java.nio.file.attribute.UserPrincipalLookupService;
import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.graalvm.component.installer.CommandInput;
import org.graalvm.component.installer.Feedback;
import org.graalvm.component.installer.SystemUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Performs the authentication against uln. Provides authentication input and manages the
 * authentication token cache.
 */
class Authenticator {
  static final String CACHE_DIRECTORY_PATH = "lib/installer/cache";
  static final String CACHE_TOKEN_NAME = "uln-auth-cache";
  /**
   * Time to cache the authentication token, in seconds.
   */
  private static final int TOKEN_EXPIRY_SECONDS = 4 * 60 * 60; // four hours

  /**
   * Placeholder in the authentication.xml message where the password chars are copied in directly,
   * rather than through the string formatting used for the user name.
   */
  private static final String PASSWORD_TOKEN = "${password}";
  private final CommandInput input;
  private final Feedback feedback;
  private final String ulnChannel;
  /**
   * Token cache file uln-auth-cache in the installer cache directory, located relative to the
   * home's bin directory.
   */
  private final Path tokenPath;
  private RpcAgent agent;
  private boolean nonInteractive;
  /**
   * Token of the current session; set by extractAuthToken or cacheAccessToken and cleared by
   * discardAuthToken.
   */
  private String authToken;
  /**
   * Values entered at the prompt, or taken from a password file, that are reused on later calls
   * instead of asking again.
   */
  private String interactiveUserName;
  private char[] interactivePassword;
  private boolean cacheToken = true;

  Authenticator(CommandInput input, Feedback feedback, String ulnChannel) {
    this.input = input;
    this.feedback = feedback.withBundle(Authenticator.class);
    this.ulnChannel = ulnChannel;
    this.tokenPath =
        SystemUtils.fromCommonRelative(input.getGraalHomePath().resolve("bin"), CACHE_DIRECTORY_PATH)
            .resolve(Paths.get(CACHE_TOKEN_NAME));
  }

  /**
   * Throws IllegalStateException until a fresh or cached login has produced a token.
   */
  public String getAccessToken() {
    if (authToken == null) {
      throw new IllegalStateException();
    }
    return authToken;
  }

  public boolean isNonInteractive() {
    return nonInteractive;
  }

  public Authenticator setAgent(RpcAgent agent) {
    this.agent = agent;
    return this;
  }

  public boolean isCacheToken() {
    return cacheToken;
  }

  public Authenticator setCacheToken(boolean cacheToken) {
    this.cacheToken = cacheToken;
    return this;
  }

  public Authenticator setNonInteractive(boolean nonInteractive) {
    this.nonInteractive = nonInteractive;
    return this;
  }

  /**
   * The in-memory token is always forgotten, but the file is deleted only while disk caching is
   * on; a failed delete is reported, not thrown.
   */
  void discardAuthToken() {
    authToken = null;
    if (!isCacheToken()) {
      return;
    }
    try {
      Files.deleteIfExists(tokenPath);
    } catch (IOException ex) {
      feedback.error("ULN_CountNotDeleteAccessToken", ex, ex.getLocalizedMessage());
    }
  }

  private static final String TOKEN_POSIX_PERMISSIONS = "rw-------";

  /**
   * Restrict access to the token file 'owner read+write' and the owner only. This sets for POSIX
   * filesystems (Linux/MacOS) and POSIX compatible ACL file attributes (which is what Windows NTFS
   * uses).
   */
  void setFilePermissions(Path file) throws IOException {
    PosixFileAttributeView posixView = Files.getFileAttributeView(file, PosixFileAttributeView.class);
    AclFileAttributeView aclView = Files.getFileAttributeView(file, AclFileAttributeView.class);

    if (posixView != null) {
      posixView.setPermissions(PosixFilePermissions.fromString(TOKEN_POSIX_PERMISSIONS));
    }
    // setAcl replaces every existing entry with this single allow entry for the principal named by
    // the user.name property, so other principals lose access.
    if (aclView != null) {
      UserPrincipalLookupService srv = file.getFileSystem().getUserPrincipalLookupService();
      UserPrincipal user = srv.lookupPrincipalByName(System.getProperty("user.name"));
      AclEntry.Builder bld = AclEntry.newBuilder()
          .setPrincipal(user)
          .setType(AclEntryType.ALLOW)
          .setPermissions(EnumSet.of(AclEntryPermission.READ_DATA, AclEntryPermission.WRITE_DATA,
              AclEntryPermission.DELETE, AclEntryPermission.READ_ATTRIBUTES,
              AclEntryPermission.WRITE_ATTRIBUTES, AclEntryPermission.READ_NAMED_ATTRS,
              AclEntryPermission.WRITE_NAMED_ATTRS, AclEntryPermission.APPEND_DATA,
              AclEntryPermission.SYNCHRONIZE));
      AclEntry entry = bld.build();
      aclView.setAcl(Collections.singletonList(entry));
    }
  }

  /**
   * Makes the token current for this object and for the agent. With caching on, store true writes
   * the token to the file, while store false, used for a token read back from the file, only
   * touches the file's modification time so the four-hour expiry restarts.
   */
  void cacheAccessToken(String token, boolean store) {
    authToken = token;
    if (agent != null) {
      agent.setAuthToken(token);
    }

    if (!isCacheToken()) {
      return;
    }
    Path toDelete = null;
    try {
      if (store) {
        Path parentPath = tokenPath.getParent();
        assert parentPath != null;
        Files.createDirectories(parentPath);
        // toDelete is set only after the write succeeds, so if restricting the permissions then
        // fails, the freshly written file is removed rather than left with default permissions.
        toDelete = Files.write(tokenPath, Collections.singletonList(token), StandardOpenOption.CREATE,
            StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING,
            StandardOpenOption.SYNC);
        setFilePermissions(toDelete);
      } else {
        if (Files.isReadable(tokenPath)) {
          Files.setLastModifiedTime(tokenPath, FileTime.from(Instant.now()));
        }
      }
    } catch (IOException ex) {
      feedback.error("ULN_CannotCacheAccessToken", ex, ex.getLocalizedMessage());
      if (toDelete != null) {
        try {
          Files.deleteIfExists(tokenPath);
        } catch (IOException ex2) {
          feedback.error("ULN_CountNotDeleteAccessToken", ex2, ex2.getLocalizedMessage());
        }
      }
    }
  }

  /**
   * Returns true only when a cached token exists and the server accepts it for a channel contents
   * request; the response content is ignored. A rejected token is deleted, while other I/O
   * failures keep the file and only report the error.
   */
  boolean attemptCachedLogin() {
    String token = readAccessToken();
    if (token == null) {
      return false;
    }
    Map<String, String> replaces = new HashMap<>();
    replaces.put("auth", token);
    replaces.put("channel", ulnChannel);
    try {
      agent.makeRequest(feedback.l10n("ULN_VerifyAuthToken"), "channelContents.xml", replaces,
          d -> null);
      cacheAccessToken(token, false);
      return true;
    } catch (UnauthorizedException ex) {
      feedback.output("ULN_AccesstTokenExpired");
      discardAuthToken();
    } catch (IOException ex) {
      feedback.error("ULN_CannotVerifyAccessToken", ex, ex.getLocalizedMessage());
    }
    return false;
  }

  /**
   * Returns null when the directory or file is missing or unreadable, when the file is older than
   * TOKEN_EXPIRY_SECONDS (written at 10:00, expired after 14:00), or when the file is empty or its
   * first line is blank. Expired, empty and blank files are also discarded.
   */
  String readAccessToken() {
    Path resolvedDir = tokenPath.getParent();
    if (resolvedDir == null || !Files.exists(resolvedDir) || !Files.isDirectory(resolvedDir)) {
      return null;
    }
    if (!Files.isReadable(tokenPath)) {
      return null;
    }
    List<String> tokenLines;
    try {
      FileTime time = Files.getLastModifiedTime(tokenPath);
      if (time.toInstant().plusSeconds(TOKEN_EXPIRY_SECONDS).compareTo(Instant.now()) < 0) {
        feedback.output("ULN_AccesstTokenExpired");
        discardAuthToken();
        return null;
      }
      tokenLines = Files.readAllLines(tokenPath);
      if (tokenLines.isEmpty()) {
        discardAuthToken();
        return null;
      }
    } catch (IOException ex) {
      feedback.error("ULN_CannotReadAccessToken", ex, ex.getLocalizedMessage());
      return null;
    }

    String t = tokenLines.get(0).trim();
    if (t.isEmpty()) {
      discardAuthToken();
      return null;
    }

    return t;
  }

  /**
   * A valid cached token ends the call at once. With no user name from the option, property or
   * environment, it returns without a token and without prompting, because getUserName(true) never
   * asks. Otherwise a new token is requested and written to disk.
   */
  public void login() throws IOException {
    if (attemptCachedLogin()) {
      return;
    }
    String userName = getUserName(true);
    if (userName == null) {
      return;
    }

    login(userName, getPassword());
    cacheAccessToken(authToken, true);
  }

  /**
   * The first line, trimmed, is the password, and an empty first line gives null so that other
   * sources are tried. The file is read a second time to check whether the second line repeats the
   * first; only when it does not is the value kept in interactivePassword. A failure on the first
   * read is fatal, a failure on the second is ignored.
   */
  String readPasswordFile(String pathSpec) {
    Path path = Paths.get(pathSpec);
    String secret;
    try (InputStream is = Files.newInputStream(path);
        InputStreamReader rdr = new InputStreamReader(is, "UTF-8");
        BufferedReader br = new BufferedReader(rdr)) {
      secret = br.readLine();
    } catch (IOException ex) {
      throw feedback.failure("ULN_FailedToReadPassword", ex, pathSpec, ex.getLocalizedMessage());
    }
    boolean repeated = false;
    try (InputStream is = Files.newInputStream(path);
        InputStreamReader rdr = new InputStreamReader(is, "UTF-8");
        BufferedReader br = new BufferedReader(rdr)) {
      if (br.ready()) {
        br.readLine();
        String secondLine = br.readLine();
        repeated = Objects.equals(secondLine, secret);
      }
    } catch (IOException ex) {
      // ignored.
    }
    if (secret != null) {
      if (secret.isEmpty()) {
        return null;
      }
      secret = secret.trim();
    }
    if (!repeated && secret != null) {
      interactivePassword = secret.toCharArray();
    }
    return secret;
  }

  String getUserName() {
    return getUserName(false);
  }

  /**
   * Sources in order: a name already entered, the U option, the uln.username property, the
   * ULN_USERNAME environment variable, then the console. With onlyCached true the console is never
   * used and null means none was found; in non-interactive mode a missing name fails instead of
   * prompting.
   */
  String getUserName(boolean onlyCached) {
    if (interactiveUserName != null) {
      return interactiveUserName;
    }
    String userName = input.optValue("U");
    if (userName != null) {
      return userName;
    }
    userName = System.getProperty("uln.username");
    if (userName == null) {
      userName = System.getenv("ULN_USERNAME");
    }
    if (userName == null) {
      if (onlyCached) {
        return null;
      }
      if (isNonInteractive()) {
        throw feedback.failure("ULN_MustProvideUsername", null);
      }
    }
    if (userName != null) {
      return userName;
    }
    feedback.outputPart("ULN_EnterUserName");
    userName = feedback.acceptLine(false);
    if (userName != null) {
      userName = userName.trim();
    }
    if (userName == null || userName.isEmpty()) {
      throw feedback.failure("ULN_MustProvideUsername", null);
    }
    interactiveUserName = userName;
    return userName;
  }

  /**
   * Sources in order: a value kept from a prompt or password file; then, only when
   * ULNChannel.ULN_OPTIONS has the P option, the file named by P, the uln.password property and
   * ULN_PASSWORD; finally the console unless non-interactive. Values from a property or the
   * environment are not kept and are converted again on each call.
   */
  char[] getPassword() {
    if (interactivePassword != null) {
      return interactivePassword;
    }
    String passwd = null;
    if (ULNChannel.ULN_OPTIONS.containsKey("P")) {
      String passwordFile = input.optValue("P");
      if (passwordFile != null) {
        passwd = readPasswordFile(passwordFile);
      }

      if (passwd == null) {
        passwd = System.getProperty("uln.password");
      }
      if (passwd == null) {
        passwd = System.getenv("ULN_PASSWORD");
      }
    }
    if (passwd != null) {
      passwd = passwd.trim();
    }
    if (passwd == null) {
      if (isNonInteractive()) {
        throw feedback.failure("ULN_MustProvidePassword", null);
      }

      feedback.outputPart("ULN_EnterPassword");
      interactivePassword = feedback.acceptPassword();
      if (interactivePassword == null || interactivePassword.length == 0) {
        throw feedback.failure("ULN_MustProvidePassword", null);
      }
      return interactivePassword;
    } else {
      return passwd.toCharArray();
    }
  }

  /**
   * Stores the text at params/param/value/string of the reply as the current token and returns it
   * so that login can pass it to cacheAccessToken.
   */
  String extractAuthToken(Document doc) {
    Node tokenNode = agent.findPath(doc.getDocumentElement(), "params/param/value/string", true);
    authToken = tokenNode.getTextContent();
    return authToken;
  }

  /**
   * Formats authentication.xml with the user name, then copies the password chars over the first
   * ${password} into a new array. With a 100-char message, the placeholder at 40 and an 8-char
   * password, out has 100 - 11 + 8 = 97 chars: 0 to 39 from the message, 40 to 47 the password,
   * the rest from index 51. The caller's password and the assembled request are blanked with
   * spaces afterwards, even on failure.
   */
  public void login(String userName, char[] password) throws IOException {
    if (agent == null) {
      throw new IllegalStateException();
    }
    char[] out = null;
    try {
      Map<String, Object> replaces = new HashMap<>();
      replaces.put("username", userName);
      String replaced = agent.formatMessage("authentication.xml", replaces);
      int placeholderIndex = replaced.indexOf(PASSWORD_TOKEN);
      int placeholderLength = PASSWORD_TOKEN.length();
      if (placeholderIndex < 0) {
        throw new IllegalStateException();
      }
      char[] replacedChars = replaced.toCharArray();
      out = new char[replaced.length() - placeholderLength + password.length];
      System.arraycopy(replacedChars, 0, out, 0, placeholderIndex);
      System.arraycopy(password, 0, out, placeholderIndex, password.length);
      System.arraycopy(replacedChars, placeholderIndex + placeholderLength, out,
          placeholderIndex + password.length,
          replacedChars.length - placeholderIndex - placeholderLength);
      Arrays.fill(password, ' ');
      cacheAccessToken(
          agent.makeRequest(feedback.l10n("ULN_RequestLogin"), out, this::extractAuthToken), true);
    } finally {
      Arrays.fill(password, ' ');
      if (out != null) {
        Arrays.fill(out, ' ');
      }
    }
  }
}
