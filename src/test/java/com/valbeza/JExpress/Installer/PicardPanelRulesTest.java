package com.valbeza.JExpress.Installer;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The rules of the sibling product's pages that the install walk does not meet: the folder page
 * refuses a root folder and a path longer than 224 characters, the user page an empty name and a
 * password shorter than three, the contact page a contact longer than 32; and where the
 * detection finds a UPS (the device stand-in's setting) the found UPS's page follows, not the
 * one naming a UPS by hand.
 */
public class PicardPanelRulesTest
{
    @Test
    @Timeout(240)
    public void refusesWhatThePagesRefuse() throws Exception
    {
        // Detection reports this UPS: type, serial and port, separated by commas, as the labels
        // below show.
        System.setProperty("picardUps", "Smart-UPS 1500,AS0123456789,/dev/ttyS0");
        File appDir = new File(Files.createTempDirectory("i16-rules").toFile(), "agent");
        WizardDriver d = new WizardDriver();
        d.startPicard(appDir);
        JTextField dir = d.fields().get(0);
        d.type(dir, "/");
        d.refused();
        // The folder path plus the 224 characters goes past the 224-character limit.
        d.type(dir, appDir.getPath() + "/" + "a".repeat(224));
        d.refused();
        d.type(dir, appDir.getPath());
        d.next();
        d.await("PicardDetectUpsTypePanel");
        d.next();
        d.await("PicardSmartUpsTypePanel");
        List<String> labels = WizardDriver.onEdt(() -> {
            List<String> texts = new java.util.ArrayList<>();
            // The labels are read from the panel's first child only.
            for (java.awt.Component c : ((java.awt.Container) d.wizard.getCurrentPanel().getComponent(0)).getComponents()) {
                if (c instanceof JLabel) texts.add(((JLabel) c).getText());
            }
            return texts;
        });
        // "Ups Port:" has no space after the colon; the text must match the page's exactly.
        assertTrue(labels.contains("Ups Type: Smart-UPS 1500") && labels.contains("Ups Serial #: AS0123456789") && labels.contains("Ups Port:/dev/ttyS0"), labels.toString());
        d.next();
        d.await("PicardUserInfoPanel");
        List<JTextField> user = d.fields();
        d.type(user.get(0), "");
        d.refused();
        d.type(user.get(0), "admin");
        // "ab" has two characters, one short of the minimum of three.
        d.type(user.get(1), "ab");
        d.type(user.get(2), "ab");
        d.refused();
        d.type(user.get(1), "abc");
        d.type(user.get(2), "abc");
        d.next();
        d.await("PicardContactPanel");
        // 33 characters is one over the 32 limit; 32 is accepted below.
        d.type(d.fields().get(0), "c".repeat(33));
        d.refused();
        d.type(d.fields().get(0), "c".repeat(32));
        d.next();
        d.await("PicardWebPortPanel");
        // A found UPS leads to the smart page, so the page for naming a UPS by hand must never be
        // entered.
        assertFalse(d.entered.contains("PicardDumbUpsTypePanel"), d.entered.toString());
    }
}
