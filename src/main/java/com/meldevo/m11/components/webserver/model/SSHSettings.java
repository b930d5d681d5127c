package com.meldevo.m11.components.webserver.model;

import com.meldevo.pcns.sshservice.SshSession;
import com.github.cliftonlabs.json_simple.JsonObject;
import com.github.cliftonlabs.json_simple.Jsonable;

import java.io.IOException;
import java.io.Writer;

import lombok.Data;
import lombok.NonNull;

import org.apache.commons.lang3.StringUtils;

/**
 * Settings class for SSH actions
 * This class uses {@link lombok lombok} for
 * generating getters, setters and constructor
 *
 */
@Data
public class SSHSettings implements Jsonable {
    /**
     * Used only to build the section name returned by getSection.
     */
    private int index;
    /* Name of the profile */
    @NonNull private String name;
    /* SSH Login information */
    @NonNull private String username;
    private String password;
    private String sshKeyPath;
    private String sshKeyPassword;
    @NonNull private String targetHost;
    private int port = 22;
    /* Command file path */
    @NonNull private String commandFilePath;
    /* Time delay before executing command file */
    private int delay = 0;
    /* Time to execute command file */
    private int duration = 120;
    /* Trigger of the command */
    private SSHActionTrigger trigger = SSHActionTrigger.AFTER_HOST_SHUTDOWN;
    /* If this action enabled? */
    private boolean enabled = false;
    /* Custom shell prompt */
    private String customPrompt = null;


    /**
     * Sum of delay and duration; with the defaults of 0 and 120 this is 120.
     */
    public int getRuntime() {
        return delay + duration;
    }

    /**
     * Derived from index, so index 3 gives "SSHAction3"; two settings with the same index share a
     * section name.
     */
    public String getSection() {
        return "SSHAction" + index;
    }

    /**
     * Builds a new config on each call; an empty or null password or key path is copied as it
     * stands.
     */
    public SshSession.SshConnectionConfig getSSHConnectionConfig() {
        SshSession.SshConnectionConfig res = new SshSession.SshConnectionConfig();
        res.username = username;
        res.host = targetHost;
        res.password = password;
        res.sshKeyLocation = sshKeyPath;
        res.keyPassphrase = sshKeyPassword;
        res.port = port;
        return res;
    }

    /**
     * Converts {@link SSHSettings} object to
     * JSON
     * @return corresponding JSON
     */
    @Override
    public String toJson() {
        // Empty or null password, key path and key passphrase are left out of the JSON instead of
        // being written as empty values.
        JsonObject object = new JsonObject();
        object.put("index", index);
        object.put("name", name);
        object.put("username", username);
        if(StringUtils.isNotEmpty(password)) object.put("password", password);
        if(StringUtils.isNotEmpty(sshKeyPath)) object.put("sshKeyPath", sshKeyPath);
        if(StringUtils.isNotEmpty(sshKeyPassword)) object.put("sshKeyPassword", sshKeyPassword);
        // The JSON key is "host" even though the field is targetHost.
        object.put("host", targetHost);
        object.put("port", port);
        object.put("commandFilePath", commandFilePath);
        object.put("delay", delay);
        object.put("duration", duration);
        // Throws NullPointerException if trigger was set to null.
        object.put("trigger", trigger.getIniSetting());
        // customPrompt is never written to the JSON.
        object.put("enabled", enabled);
        return object.toJson();
    }

    @Override
    public void toJson(Writer writer) throws IOException {
        writer.write(toJson());
    }

    public boolean hasSshKeyPassword() {
        return StringUtils.isNotEmpty(sshKeyPassword);
    }
    public boolean hasUsername() {
        return StringUtils.isNotEmpty(username);
    }
    public boolean hasPassword() { return StringUtils.isNotEmpty(password); }
}
