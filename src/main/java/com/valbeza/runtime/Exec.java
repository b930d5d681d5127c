package com.valbeza.runtime;

import com.valbeza.io.Log;
import com.valbeza.io.RedirectStderr;
import com.valbeza.io.RedirectStdin;
import com.valbeza.io.RedirectStdout;
import com.valbeza.io.TempFiles;
import com.valbeza.util.StringArray;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.List;
import java.util.Vector;

/**
 * Uses Runtime.exec() to get the results of shell scripts and launch other apps.
 * Uses a command file so that the caller can pipe backticked shell commands, etc.
 */
public class Exec {

	private final static boolean debugging = false;

	public final static String WindowsCommandFilename = "_tempcmd.bat";
	public final static String UnixCommandFilename = ".tmpjcmd";

	private final static String EndOfStreamToken = "qzEOSqz";
	private final static String ErrorExecutingMsg = "Error executing ";
	private final static String ColonSpaceString = ": ";
	private final static String ChmodCommand = "chmod 0744";
	private final static char DoubleQuote = '\"';
	private final static char SingleQuote = '\'';

	private static Log execLog = null;
	private static boolean launchBatchCommand = false;

	/**
	 * Runs an OS command similar to runCommand(), but does not set the
	 * current directory. Waits for the command to finish. Logs all errors.
	 *
	 * @param command	command with arguments to run
	 * @return	int with result of command
	 * @throws Exception
	 */
	public static int execCommand(String command) throws Exception {
		log("execCommand: " + command);
		return execCommand(getCommandAsStringArray(command));
	}

	/**
	 * Runs an OS command similar to runCommand(), but does not set the
	 * current directory. Waits for the command to finish. Logs all errors.
	 *
	 * @param command	command with arguments to run
	 * @return	int with result of command
	 * @throws Exception
	 */
	public static int execCommand(String[] command) throws Exception {
		int i,result,n;

		n = command.length;
		for (i = 0; i < n; i++) {
			log("command[" + i + "]: " + command[i]);
		}

		Process process = Runtime.getRuntime().exec(command);

		// use the RedirectXXX objects so their Logging methods will be called,
		//   and the OutputStreamWriter buffers won't get overrun,
		//   otherwise the process may hang and wait forever
		RedirectStderr stderr = new RedirectStderr(process.getErrorStream());
		RedirectStdout stdout = new RedirectStdout(process.getInputStream());
		RedirectStdin stdin = new RedirectStdin(process.getOutputStream());
		stderr.start();
		stdout.start();
		stdin.start();
		result = process.waitFor();
		return result;
	}

	/**
	 * Runs an OS command from a specific directory, using a temporary command
	 * file. Waits for the command to finish. Logs all errors.
	 *
	 * @param command	command with arguments to run
	 * @param startDirectory	String with directory in which to run command
	 * @throws Exception
	 */
	public static void runCommand(String command,String startDirectory)
	 throws Exception {
		runCommand(command,new File(startDirectory));
	}

	/**
	 * Runs an OS command from a specific directory, using a temporary command
	 * file. Waits for the command to finish. Logs all errors.
	 *
	 * @param command	command with arguments to run
	 * @param startDirectory	File with directory in which to run command
	 * @throws Exception
	 */
	public static void runCommand(String command,File startDirectory)
	 throws Exception {
		String newCommand = command;

		log("runCommand: " + newCommand);
		log("      from: " + startDirectory.getPath());

		if (OS.isWindows()) {
			newCommand = getWindowsCommand(command,startDirectory.getPath());
		} else if (OS.isUnix()) {
			newCommand = getUnixCommand(command,startDirectory.getPath());
		}

		log("batchCommand: " + newCommand);
		runCommand(newCommand);
		// The command file has a fixed name, so concurrent runCommand or launchCommand calls share
		// and delete the same file.
		removeCommandFile();
	}

	/**
	 * Runs an OS command similar to launchCommand(), but does not set the
	 * current directory. Waits for the command to finish. Logs all errors.
	 *
	 * @param command	command with arguments to run
	 * @throws Exception
	 */
	public static void runCommand(String command)
	 throws Exception {
		String[] cmdArray = getCommandAsStringArray(command);
		if (cmdArray != null
		 && cmdArray.length > 0) {
			runCommand(cmdArray);
		}
	}

	/**
	 * Runs an OS command similar to launchCommand(), but does not set the
	 * current directory. Waits for the command to finish. Logs all errors.
	 *
	 * @param command	command with arguments to run
	 * @throws Exception
	 */
	public static void runCommand(String[] command)
	 throws Exception {
		Process p = runExec(command);
		new RedirectStderr(p.getErrorStream()).start();
		new RedirectStdout(p.getInputStream()).start();
		log("about to waitFor process");
		p.waitFor();
		log("finished waiting for process");

		// log the process results
		log("Custom command process result: " + p.exitValue());
	}

	/**
	 * Runs an OS command and retrieves the results. Does not set the current
	 * directory. Waits for the command to finish. Saves a log of the
	 * command's output.
	 *
	 * @param command	command with arguments to run
	 * @return String with the results of the command
	 * @throws Exception
	 */
	public static String getCommandOutput(String command)
	 throws Exception {
		String[] cmdArray = getCommandAsStringArray(command);
		String results = null;
		if (cmdArray != null
		 && cmdArray.length > 0) {
			results = getCommandOutput(cmdArray);
		}
		return results;
	}

	/**
	 * Runs an OS command and retrieves the results. Does not set the current
	 * directory. Waits for the command to finish. Saves a log of the
	 * command's output.
	 *
	 * @param command	command with arguments to run
	 * @return String with the results of the command
	 * @throws Exception
	 */
	public static String getCommandOutput(String[] command)
	 throws Exception {

		char[] cbuf = new char[50000];
		StringBuffer sb = new StringBuffer(cbuf.length);
		int bytesRead,bytesReadTotal;

		Process p = runExec(command);
		new RedirectStderr(p.getErrorStream()).start();

		// log the process results
		bytesReadTotal = 0;
		InputStreamReader ir = new InputStreamReader(p.getInputStream());
		bytesRead = ir.read(cbuf);
		// Keeps about 50000 characters in total; anything beyond that is read and discarded.
		// Output is read before waitFor(), so the child does not block on a full pipe.
		while (bytesRead >= 0 && bytesReadTotal < cbuf.length) {
			sb.append(cbuf,0,bytesRead);
			bytesReadTotal += bytesRead;
			bytesRead = ir.read(cbuf);
		}
		while (bytesRead >= 0) {
			bytesRead = ir.read(cbuf);
		}
		ir.close();
		log("about to waitFor process");
		p.waitFor();
		log("finished waiting for process");
		log("Custom command process result: " + p.exitValue());
		log("results: " + sb.toString());
		return sb.toString();
	}

	/**
	 * Runs an OS command from a specific directory, using a temporary command
	 * file.
	 *
	 * This probably will not launch a graphical app properly, if it is shared
	 * between Windows and UNIX. Instead of checking for a graphical app, this
	 * class waits until some data is returned on either the error or output
	 * stream.
	 *
	 * @param command	command with arguments to run
	 * @param startDirectory	String with directory in which to run command
	 * @throws Exception
	 */
	public static void launchCommand(String command,String startDirectory)
	 throws Exception {
		String newCommand = command;
		File dir = new File(startDirectory);

		log("launchCommand: " + newCommand);
		log("         from: " + dir.getPath());
		// Static flag read by getWindowsCommand and launchCommand; it is not reset if an exception
		// is thrown, and it is shared across threads.
		launchBatchCommand = true;

		if (OS.isWindows()) {
			newCommand = getWindowsCommand(command, dir.getPath());
		} else if (OS.isUnix()) {
			newCommand = getUnixCommand(command, dir.getPath());
		}

		launchCommand(newCommand);
		launchBatchCommand = false;
		removeCommandFile();
	}

	/**
	 * Runs an OS command similar to runCommand(), but does not set the
	 * current directory. This probably will not launch a graphical app
	 * properly, if it is shared between Windows and UNIX.
	 *
	 * Instead of checking for a graphical app, this class waits until some
	 * data is returned on either the error or output stream.
	 *
	 * @param command	command with arguments to run
	 * @throws Exception
	 */
	public static void launchCommand(String command)
	 throws Exception {

		String[] cmdArray = getCommandAsStringArray(command);
		if (cmdArray != null
		 && cmdArray.length > 0) {
			Process p = runExec(cmdArray);
			if (launchBatchCommand
			 && OS.isWindows()) {
				log("finished getRuntime. exec; waiting for process output");
				// if we didn't issue a quit/exit command but started another
				//   process, the InputStream won't be closed
				// wait for some data
				while (p.getErrorStream().available() <= 0
				 && p.getInputStream().available() <= 0) {
					// wait
					Thread.sleep(1000);
					Thread.yield();
				}

				// we got some data, but maybe only part of it,
				//   so wait another second
				Thread.sleep(1000);
				Thread.yield();
				// process at least part of what we got
				log("about to get process output");
				logProcessOutput(p, cmdArray[0]);
			} else {
				new RedirectStderr(p.getErrorStream()).start();
				new RedirectStdout(p.getInputStream()).start();
				log("about to waitFor process");
				p.waitFor();
				// log the process results
				log("Custom command process result: " + p.exitValue());
			}
		}
	}

	/**
	 * Starts an application, but does not wait for it to return a result.
	 * The current thread returns as soon as it starts the new app/process.
	 * (The new thread may log its errors.)
	 *
	 * The log output is probably buffered, so we may not see the new thread's
	 * output progress until sometime after the new thread finishes its work.
	 *
	 * @param command	command with arguments to run
	 * @throws Exception
	 */
	public static void startAppWithoutWaiting(String command)
	 throws Exception {
		String[] cmdArray = getCommandAsStringArray(command);
		if (cmdArray != null
		 && cmdArray.length > 0) {
			Process p = Runtime.getRuntime().exec(cmdArray);

			// use the RedirectXXX objects so their Logging methods will be called,
			//   and the OutputStreamWriter buffers won't get overrun,
			//   otherwise the process may hang and wait forever
			RedirectStderr stderr = new RedirectStderr(p.getErrorStream());
			RedirectStdout stdout = new RedirectStdout(p.getInputStream());
			RedirectStdin stdin = new RedirectStdin(p.getOutputStream());
			stderr.start();
			stdout.start();
			stdin.start();
		}
	}

	public static String[] getCommandAsStringArray(String cmd)
	 throws Exception {

		log("getting command line args from: " + cmd);
		List list = getCommandArgs(cmd);
		StringArray sa = new StringArray();
		sa.setList(list);
		String[] args = sa.getStrings();
		if (args.length > 0) {
			String execName = args[0];
			// The length of at least 3 keeps a lone quote or "\"\"" from being stripped down to
			// nothing.
			if (execName.length() >= 3
			 && (execName.startsWith("\"")
			 && execName.endsWith("\"")) ) {
				// strip the leading and trailing double-quotes
				execName = execName.substring(1);
				execName = execName.substring(0,execName.length() - 1);
			}
			log("program: " + execName);
			if (OS.isUnix()) {
				// Only the name with its quotes stripped is resolved; on other systems args[0]
				// keeps its original quotes.
				args[0] = getUnixCommandArray(execName);
				log("cmdArray[0]: " + args[0]);
			}
		}
		return args;
	}

	public static List getCommandArgs(String cmd)
	 throws Exception {
		List list = new Vector();
		int cmdLen = cmd.length();
		StringBuffer arg;
		String argString;
		char ch,insideQuoteChar,argQuoteChar = ' ';
		boolean insideQuote,finishedArg,inArgQuote;
		int cmdStart,i = 0;

		while (i < cmdLen) {
			arg = new StringBuffer();
			// if we get a quote at the start of an arg, make sure
			//  that we get the matching quote in the string, too
			insideQuote = false;
			insideQuoteChar = ' ';
			finishedArg = false;
			inArgQuote = false;
			cmdStart = i;
			while (i < cmdLen && !finishedArg) {
				ch = cmd.charAt(i);
				if (insideQuote) {
					if (ch == insideQuoteChar) {
						insideQuote = false;
						insideQuoteChar = ' ';
						log("found end of inside quote");
					}
					arg.append(ch);
				} else if (inArgQuote) {
					// if it looks like the closing quote, check and see if the
					//   immediately following char is white space or EOL
					if (ch == argQuoteChar
					 && ( (i + 1 < cmdLen
					 && isWhiteSpace(cmd.charAt(i + 1)))
					 || (i + 1 == cmdLen)) ) {
						inArgQuote = false;
						argQuoteChar = ' ';
						log("found end of arg quote");
					} else {
						arg.append(ch);
					}
				} else {
					if (isWhiteSpace(ch)) {
						finishedArg = true;
					} else if (ch == DoubleQuote
					 || ch == SingleQuote) {
						// if quote is at the beginning of the arg,
						//   discard it and find the end
						if (cmdStart == i) {
							inArgQuote = true;
							argQuoteChar = ch;
							log("found start of arg quote");
						} else {
							insideQuote = true;
							insideQuoteChar = ch;
							log("found start of inside quote");
						}
						if (insideQuote) {
							arg.append(ch);
							log("saving inside quote");
						} else {
							log("not saving arg quote");
						}
					} else {
						arg.append(ch);
					}
				}
				i++;
			}
			// if the arg is still inside an arg quote (or was opened by one
			//   and left unclosed), save it even when empty;
			// if it's empty and doesn't have quotes,
			//   then we don't want to save anything
			argString = arg.toString();
			argString = argString.trim();
			// Keeps a quoted empty argument such as "" when its quote is still open, but drops
			// empty unquoted text between separators.
			if (inArgQuote
			 || argString.length() > 0) {
				list.add(argString);
				log("cmdArray[" + i + "]: " + argString);
			}
		}
		return list;
	}

	private static String getUnixCommandArray(String program) {
		String result = program;
		// Bare names are tried in the current directory first, then in /bin, /usr/bin, /sbin and
		// /usr/sbin; a name not found there is left as given.
		if (result.indexOf(File.separator) < 0) {
			if ((new File(result)).exists()){
				result = "." + File.separator + result;
			} else {
				String binDir = File.separator + "bin";
				String usrSlashBinDir = File.separator + "usr" + File.separator + "bin";
				String sbinDir = File.separator + "sbin";
				String usrSlashSbinDir = File.separator + "usr" + File.separator + "sbin";
				File f = null;
				// find the executable in /bin or elsewhere
				f = new File(binDir,result);
				if (!f.exists()) {
					f = new File(usrSlashBinDir,result);
					if (!f.exists()) {
						f = new File(sbinDir,result);
						if (!f.exists()) {
							f = new File(usrSlashSbinDir,result);
						}
					}
				}
				if (f.exists()) {
					result = f.getPath();
				}
			}
		}
		return result;
	}

	private static Process runExec(String[] cmdArray)
	 throws Exception {
		Process p;
		int j = 0;

		for (j = 0; j < cmdArray.length; j++) {
			log("Command arg ["+j+"]: " + cmdArray[j]);
		}
		log("about to getRuntime.exec ");
		p = Runtime.getRuntime().exec(cmdArray);
		log("returned from getRuntime.exec ");
		return p;
	}

	/******************************* Windows *******************************/
	/*************************** Batch Commands ****************************/

	public static String getWindowsCommand(String command,String startDirectory) {
		String newCommand = command;
		String command95 = "command.com";
		String commandNT = "CMD.exe";
		String envOptions = "/c"; // run the command and then terminate
		File f;
		FileWriter fw;
		PrintWriter pw;
		String exec;
		String dir = startDirectory;
		String vol;

		// create batch file to spawn
		f = new File(TempFiles.getDefaultDirectory(), getCommandFilename());
		try {
			log("begin batch file");
			fw = new FileWriter(f.getPath());
			pw = new PrintWriter(fw);

			if (dir != null
			 && dir.length() > 0) {
				// A drive letter at index 1, as in "C:\dir", is written on its own line first,
				// because "cd" alone does not change the drive.
				if (dir.indexOf(":") == 1) {
					vol = dir.substring(0,2);
					// make sure we save the volume
					pw.println(vol);
					dir = dir.substring(2);
				}
				// make sure we save the quoted path
				//  (some directories in \Windows have white space in their names)
				dir = quoteArg(dir);
				pw.println("cd " + dir);
				log("cd " + dir);
			}

			pw.println(newCommand);
			log(newCommand);

			if (launchBatchCommand) {
				// Gives logProcessOutput a marker to stop reading, since the shell may leave its
				// stdout open after starting another process.
				pw.println("echo " + EndOfStreamToken);
				log("echo " + EndOfStreamToken);
			}

			pw.flush();
			fw.flush();
			pw.close();
			fw.close();
			log("end batch file");
			TempFiles.add(f.getPath());

			// remember to quote the arguments
			if (OS.isWindows95() || OS.isWindows98()) {
				exec = command95;
			} else {
				exec = commandNT;
			}
			// If writing fails, the original command is returned unchanged and the partly written
			// file is deleted.
			newCommand = exec + " " + envOptions + " " + quoteArg(f.getPath());
		} catch (Exception e) {
			log(e);
			f.delete();
		}
		return newCommand;
	}

	/******************************* UNIX *******************************/
	/*********************** Posix Shell Commands **********************/

	private static String getUnixCommand(String command, String startDir) {
		String newCommand = command;
		File f,actuallyCalled;

		String programName = getProgramName(newCommand);

		// if there is some text and if it matches the name of a file in the
		//  given directory
		actuallyCalled = new File(startDir, programName);
		if (programName.length() > 0
		 && actuallyCalled.exists()) {
			// then prepend "./" so we get the local script, not some
			//  random alias that a system has
			newCommand = "./" + newCommand;
		}

		// create a Shell Script file to spawn
		f = new File(TempFiles.getDefaultDirectory(), getCommandFilename());
		try {
			log("begin shell script");
			FileOutputStream fos = new FileOutputStream(f);
			PrintWriter pw = new PrintWriter(fos);

			if (startDir != null && startDir.length() > 0) {
				// make sure we save the quoted path
				//  (some directories have white space in their names)
				pw.println("cd " + quoteArg(startDir));
				log("cd " + startDir);
			}
			pw.println(newCommand);
			log(newCommand);

			pw.flush();
			fos.flush();
			pw.close();
			fos.close();
			log("end shell script");
			TempFiles.add(f.getPath());

			// change the security on the script file and on the program to
			//   start it, but make sure that we don't call the recursive
			//   launchCommand()
			boolean saved = launchBatchCommand;
			launchBatchCommand = false;
			runCommand(ChmodCommand + " " + quoteArg(f.getPath()));
			log(ChmodCommand + " " + f.getPath());
			// also change the program if we actually found it in the start directory
			if (actuallyCalled.exists()) {
				runCommand(ChmodCommand + " " + quoteArg(actuallyCalled.getPath()));
				log(ChmodCommand + " " + actuallyCalled.getPath());
			}
			launchBatchCommand = saved;

			// give the system a second to get the files ready to execute
			Thread.sleep(1000);
			Thread.yield();

			// remember to quote the arguments
			newCommand = "sh" + " " + quoteArg(f.getPath());

		} catch (Exception e) {
			log(e);
			f.delete();
			if (programName.length() > 0
			 && actuallyCalled.exists()) {
				try {
					runCommand(ChmodCommand + " " + quoteArg(actuallyCalled.getPath()));
					log(ChmodCommand + " " + actuallyCalled.getPath());
				} catch (Exception e2) {
					log(e2);
				}
			}
		}
		return newCommand;
	}

	private static String getProgramName(String cmd) {
		int i = 0;
		String result = "";
		StringBuffer sb;
		char quoteChar = SingleQuote;
		char ch;

		if (i < cmd.length()) {
			// append chars from the command string to this string buffer
			sb = new StringBuffer();

			ch = cmd.charAt(i);
			if (ch == DoubleQuote
			 || ch == SingleQuote) {
				quoteChar = ch;
				// append all chars enclosed in quotes
				for (i++; i < cmd.length(); i++) {
					if (cmd.charAt(i) != quoteChar) {
						sb.append(cmd.charAt(i));
					} else {
						i++;
						break;
					}
				}
			} else {
				// append all chars up to whitespace
				for (; i < cmd.length(); i++) {
					// Only space and tab end the name here, unlike isWhiteSpace, which also
					// accepts CR and LF.
					if (cmd.charAt(i) == ' '
					 || cmd.charAt(i) == '\t') {
						i++;
						break;
					} else {
						sb.append(cmd.charAt(i));
					}
				}
			}

			if (sb != null && sb.toString().length() > 0) {
				result = sb.toString();
			}
		}
		return result;
	}

	/******************* Common Batch and Shell Commands ================ **/

	private static boolean removeCommandFile() {
		boolean b;
		File f;
		try {
			f = new File(TempFiles.getDefaultDirectory(), getCommandFilename());
			f.delete();
			b = true;
		} catch (Exception e) {
			b = false;
		}
		return b;
	}

	private static String getCommandFilename() {
		String result;
		if (OS.isWindows()) {
			result = WindowsCommandFilename;
		} else {
			result = UnixCommandFilename;
		}
		return result;
	}

	private static void logProcessOutput(Process p, String execName)
	 throws Exception {
		ByteArrayInputStream istr;
		final int bufSize = 50000;
		byte[] buf = new byte[bufSize];
		int len;
		boolean error = false;

		log("entered logProcessOutput");
		// check error stream first
		while (p.getErrorStream().available() > 0) {
			// read a bunch of data from the stream
			log(ErrorExecutingMsg + execName + ColonSpaceString);
			error = true;
			len = p.getErrorStream().read(buf);
			istr = new ByteArrayInputStream(buf, 0, len);
			logStream(istr);
			try {
				istr.close();
			} catch (Exception e) {
				// ignore this exception type
			}
		}

		// check input stream second in case execution failed
		// checking available on the streams may be unreliable, but error
		//   is so much more probable that lets the caller know where they
		//   can look for more details
		if (p.getInputStream().available() > 0
		 || error == false) {
			// read a bunch of data from the stream
			log("Output from " + execName + ColonSpaceString);

			try {
				boolean done = false;
				InputStreamReader isr = new InputStreamReader(p.getInputStream());
				BufferedReader br = new BufferedReader(isr);
				while (!done) {
					// java trims the EOL, so if you write a bunch of them
					//   using newLine() then calling readLine() returns
					//   empty strings
					// the assumption is that we shouldn't see them in the
					//   ouput stream buffer unless we're at the end
					String s = br.readLine();
					if (s == null) {
						done = true;
					} else if (s.endsWith(EndOfStreamToken)) {
						// when all the output goes to a batch file, we add
						//   this string to terminate reading of the stream
						done = true;
					} else {
						log(s);
					}
					Thread.yield();
				}
				br.close();
				br = null;
				isr.close();
				isr = null;
			} catch (Exception e) {
				log(e);
			}
		}
		log("exiting logProcessOutput");
	}

	private static void log(String s) {
		startLogging();
		execLog.write(s);
	}

	private static void log(Exception e) {
		startLogging();
		execLog.write(e);
	}

	private static void logStream(InputStream istr) {
		try {
			InputStreamReader isr = new InputStreamReader(istr);
			BufferedReader br = new BufferedReader(isr);
			String s = br.readLine();
			while (s != null) {
				log(s);
				s = br.readLine();
				Thread.yield();
			}
			br.close();
			br = null;
			isr.close();
			isr = null;
		} catch (Exception e) {
			log(e);
		}
	}

	private static void startLogging() {
		if (execLog == null) {
			execLog = new Log("exec");
		}
	}

	public static void main(String[] args) {
		try {
			Exec.runCommand("ls -l /usr/src");
		} catch (Exception e) {e.printStackTrace();}
	}

	/**
	* Returns the given String wrapped in double quotes if it contains
	* white space and is not already quoted.
	* @param arg	String to quote
	* @return A String quoted for a shell
	*/
	public static String quoteArg(String arg) {
		String result;

		// An already quoted argument is kept as is; otherwise quotes are added only when the text
		// contains whitespace. Embedded quotes are not escaped.
		if (arg.startsWith("\"") && arg.endsWith("\"")) {
			result = arg;
		} else if (arg.startsWith("\'") && arg.endsWith("\'")) {
			result = arg;
		} else {

			// put the arg completely inside quotes
			if (hasWhiteSpace(arg)) {
				if (!arg.startsWith("\"")) {
					arg = DoubleQuote + arg;
				}
				if (!arg.endsWith("\"")) {
					arg += DoubleQuote;
				}
			}
			result = arg;
		}

		return result;
	}

	public static String unquoteArg(String s) {
		String arg = s;
		if ( (arg.startsWith("\"") && arg.endsWith("\""))
		  || (arg.startsWith("\'") && arg.endsWith("\'"))
		) {
			// A single-character string such as "\"" matches both tests and becomes empty.
			arg = s.substring(1,s.length()-1);
		}
		return arg;
	}

	public static boolean hasWhiteSpace(String s) {
		// only checks space, tab, carriage return and newline
		return (s.indexOf(' ') >= 0
		 || s.indexOf('\t') >= 0
		 || s.indexOf(13) >= 0 // carriage return
		 || s.indexOf(10) >= 0);  // newline
	}

	public static boolean isWhiteSpace(char ch) {
		// narrower than Character.isWhitespace(): only space, tab,
		//  carriage return and newline count
		return (ch == ' '
		 || ch == '\t'
		 || ch == 13  // carriage return
		 || ch == 10);  // newline
	}

}
