/*
 * Runs the git steps around a working copy with JGit: listing remote branches, committing and
 * pushing the whole copy, removing files, and reading history and old contents. Every method opens
 * the repository from its folder and closes it before returning, so no state is held between
 * calls. Authentication is a username and password built by credentials, which MetaOperationUtil
 * also uses to clone and pull. The usual order is to write or remove files, then call
 * commitAndPush; history and old contents are read from local commits only.
 */
package kd.dcs.dcsplat.common.utils;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.RmCommand;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.PushResult;
import org.eclipse.jgit.transport.RemoteRefUpdate;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.treewalk.TreeWalk;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 元数据推送的Git操作：远程分支、提交推送、提交历史及历史版本内容
 */
public final class MetaPushGitOperationUtil {

    private static final Log logger = LogFactory.getLog(MetaPushGitOperationUtil.class);

    /** What commitAndPush returns when the commit reached the remote. */
    private static final String SUCCESS_COMMIT_AND_PUSH = "success_commitandpush";

    /** What readFromRepository returns when the file is not in the working copy. */
    private static final String NO_FILE = "nofile";

    private MetaPushGitOperationUtil() {
    }

    /**
     * The short names of the remote repository's branches, in name order as git ls-remote --heads lists them.
     */
    public static List<String> getBranches(String repoUrl, String user, String pwd) throws GitAPIException {
        List<String> branchList = new ArrayList<>(10);
        for (Ref ref : Git.lsRemoteRepository().setRemote(repoUrl).setHeads(true).setCredentialsProvider(credentials(user, pwd)).call()) {
            // refs/heads/dev becomes dev.
            branchList.add(Repository.shortenRefName(ref.getName()));
        }
        // Natural string order, so upper-case names come first: "Release" sorts before "dev".
        branchList.sort(null);
        return branchList;
    }

    /**
     * The text of a file in the working copy folder, or "nofile" when there is no such file.
     */
    public static String readFromRepository(String dir, String fileName) {
        File file = new File(dir, fileName);
        if (!file.isFile()) {
            // A folder of that name also counts as no file.
            return NO_FILE;
        }
        return MetaOperationUtil.getContent(file);
    }

    /**
     * Stages every change of the working copy (new, changed and deleted files), commits it with the
     * user as author and pushes the current branch to origin.
     *
     * @param fileNames the names of the files the caller changed; every change is staged
     * @return "success_commitandpush" when the remote took the commit, otherwise the reason
     */
    public static String commitAndPush(String repoPath, String user, String pwd, String message, List<String> fileNames) {
        try (Git git = Git.open(new File(repoPath))) {
            // Pattern "." with setAll(true) also stages deletions, so files removed outside
            // deleteFile are committed too.
            git.add().addFilepattern(".").setAll(true).call();
            // The user name is used as both name and e-mail of the author and committer.
            git.commit().setMessage(message).setAuthor(user, user).setCommitter(user, user).call();
            // The checked-out branch is pushed to the branch of the same name on origin.
            String branch = git.getRepository().getBranch();
            for (PushResult pushResult : git.push().setRemote("origin").add(branch).setCredentialsProvider(credentials(user, pwd)).call()) {
                for (RemoteRefUpdate update : pushResult.getRemoteUpdates()) {
                    // UP_TO_DATE counts as success because nothing had to change remotely. Any
                    // other status, such as REJECTED_NONFASTFORWARD, is returned as the status
                    // name plus the remote's message.
                    if (update.getStatus() != RemoteRefUpdate.Status.OK && update.getStatus() != RemoteRefUpdate.Status.UP_TO_DATE) {
                        return update.getMessage() == null ? update.getStatus().name() : update.getStatus().name() + ": " + update.getMessage();
                    }
                }
            }
            return SUCCESS_COMMIT_AND_PUSH;
        } catch (Exception e) {
            logger.error("commitAndPush fail", e);
            // Every failure is returned as text, including a push that fails after a successful
            // commit; that local commit then stays in the copy.
            return e.getMessage();
        }
    }

    /**
     * The text of a file at a commit, or null when the file was not in that commit.
     */
    public static String getcontentByCommitId(String repoPath, String relativeFile, String commitId) {
        try (Git git = Git.open(new File(repoPath)); RevWalk revWalk = new RevWalk(git.getRepository())) {
            RevCommit commit = revWalk.parseCommit(git.getRepository().resolve(commitId));
            // forPath returns null when the path is not in the commit's tree, which yields the
            // null result.
            try (TreeWalk treeWalk = TreeWalk.forPath(git.getRepository(), gitPath(relativeFile), commit.getTree())) {
                if (treeWalk == null) {
                    return null;
                }
                // The blob is read whole and decoded as UTF-8.
                return new String(git.getRepository().open(treeWalk.getObjectId(0)).getBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the text to the file of the working copy, creating its folders.
     */
    public static void saveFile(String relativeFile, String content, String repoPath) throws IOException {
        File file = new File(repoPath, relativeFile);
        Files.createDirectories(file.getParentFile().toPath());
        // An existing file is overwritten.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Removes the files from the working copy and its index (git rm); the caller commits and
     * pushes afterwards. The remote is not reached, so the account is not used.
     */
    public static void deleteFile(String repoPath, String user, String pwd, List<String> relativePaths) throws IOException, GitAPIException {
        try (Git git = Git.open(new File(repoPath))) {
            RmCommand rm = git.rm();
            for (String relativePath : relativePaths) {
                // Paths reach git with "/" separators; on Windows a\b.xml becomes a/b.xml.
                rm.addFilepattern(gitPath(relativePath));
            }
            // Deletes the files from disk and stages their removal in one step.
            rm.call();
        }
    }

    /**
     * The commits of the current branch that changed the file, newest first (git log -- file).
     */
    public static Iterable<RevCommit> getCommitHistory(String repoPath, String relativeFile) throws IOException, GitAPIException {
        try (Git git = Git.open(new File(repoPath))) {
            List<RevCommit> commitList = new ArrayList<>(10);
            // The log is copied into a list because the result must outlive the repository closed
            // at the end of the try.
            git.log().addPath(gitPath(relativeFile)).call().forEach(commitList::add);
            return commitList;
        }
    }

    static UsernamePasswordCredentialsProvider credentials(String user, String pwd) {
        return new UsernamePasswordCredentialsProvider(user, pwd);
    }

    /** A path of the working copy as git names it, with "/" between folders. */
    private static String gitPath(String relativeFile) {
        return relativeFile.replace(File.separatorChar, '/');
    }
}
