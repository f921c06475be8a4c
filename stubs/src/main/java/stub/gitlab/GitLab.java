/*
 * Only bare repositories on local disk are built, reached through file URIs, so nothing answers
 * GitLab's web pages or REST API, and no users, tokens or branch protection apply; a force push
 * that a protected branch on GitLab would refuse goes through here.
 */
package stub.gitlab;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.eclipse.jgit.dircache.DirCache;
import org.eclipse.jgit.dircache.DirCacheBuilder;
import org.eclipse.jgit.dircache.DirCacheEntry;
import org.eclipse.jgit.lib.CommitBuilder;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.FileMode;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.ObjectInserter;
import org.eclipse.jgit.lib.PersonIdent;
import org.eclipse.jgit.lib.RefUpdate;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.storage.file.FileRepositoryBuilder;
import org.eclipse.jgit.util.FileUtils;

/**
 * Stand-in for GitLab's repositories: no server. Each project of the DCS state ("projects") that
 * has a "repo" section becomes a local bare git repository in a temporary folder, and the project's
 * "warehouseUrl" is set to its file URI, so jgit clones, pulls, pushes and logs for real. The
 * section gives the branches, each a list of commits, oldest first:
 * {"branches": {"main": [{"message": "init", "author": "dev@example.com", "files": {"path": "text"}}], "dev": [...]}}.
 * A commit adds or overwrites its files and deletes those given null; "author" is optional. The
 * default branch is "main", or the section's "defaultBranch"; every other branch starts from its
 * last commit.
 */
public class GitLab implements AutoCloseable {

    /** Seeded commits get times one second apart, in the past, so later commits sort after them. */
    private static final AtomicLong TIME = new AtomicLong(Instant.now().getEpochSecond() - 1000000);

    private final File root;

    public GitLab(JSONObject dcsState) throws IOException {
        // The repositories live in a fresh temporary folder that close deletes, so pushes made
        // during a run are gone afterwards, unlike on a GitLab server.
        root = Files.createTempDirectory("gitlab").toFile();
        JSONArray projects = dcsState == null ? null : dcsState.getJSONArray("projects");
        if (projects == null) {
            return;
        }
        for (int i = 0; i < projects.size(); i++) {
            JSONObject project = projects.getJSONObject(i);
            JSONObject repo = project.getJSONObject("repo");
            if (repo != null) {
                String name = project.getString("number") == null ? "project" + i : project.getString("number");
                File dir = new File(root, name + ".git");
                create(dir, repo);
                project.put("warehouseUrl", dir.toURI().toString());
            }
        }
    }

    private static void create(File dir, JSONObject repo) throws IOException {
        String defaultBranch = repo.getString("defaultBranch") == null ? "main" : repo.getString("defaultBranch");
        JSONObject branches = repo.getJSONObject("branches");
        try (Repository repository = FileRepositoryBuilder.create(dir); ObjectInserter inserter = repository.newObjectInserter()) {
            repository.create(true);
            repository.updateRef(Constants.HEAD).link(Constants.R_HEADS + defaultBranch);
            Map<String, ObjectId> defaultFiles = new TreeMap<>();
            ObjectId defaultTip = addCommits(repository, inserter, defaultBranch, branches.getJSONArray(defaultBranch), null, defaultFiles);
            for (String branch : branches.keySet()) {
                if (!branch.equals(defaultBranch)) {
                    addCommits(repository, inserter, branch, branches.getJSONArray(branch), defaultTip, new TreeMap<>(defaultFiles));
                }
            }
        }
    }

    /**
     * Writes the branch's commits on top of the tip, whose tree holds the files, and points the
     * branch at the last one. Returns the branch's tip, or null when it has none.
     */
    private static ObjectId addCommits(Repository repository, ObjectInserter inserter, String branch, JSONArray commits,
            ObjectId tip, Map<String, ObjectId> files) throws IOException {
        for (int i = 0; commits != null && i < commits.size(); i++) {
            JSONObject commit = commits.getJSONObject(i);
            for (Map.Entry<String, Object> file : commit.getJSONObject("files").entrySet()) {
                if (file.getValue() == null) {
                    files.remove(file.getKey());
                } else {
                    files.put(file.getKey(), inserter.insert(Constants.OBJ_BLOB, file.getValue().toString().getBytes(StandardCharsets.UTF_8)));
                }
            }
            DirCache index = DirCache.newInCore();
            DirCacheBuilder builder = index.builder();
            files.forEach((path, id) -> {
                DirCacheEntry entry = new DirCacheEntry(path);
                // Every seeded file gets the regular, non-executable mode, so these repositories
                // never hold executable files, symlinks or submodules, which repositories on
                // GitLab can.
                entry.setFileMode(FileMode.REGULAR_FILE);
                entry.setObjectId(id);
                builder.add(entry);
            });
            builder.finish();
            String author = commit.getString("author") == null ? "gitlab" : commit.getString("author");
            PersonIdent person = new PersonIdent(author, author, Instant.ofEpochSecond(TIME.incrementAndGet()), ZoneOffset.UTC);
            CommitBuilder commitBuilder = new CommitBuilder();
            commitBuilder.setTreeId(index.writeTree(inserter));
            if (tip != null) {
                commitBuilder.setParentId(tip);
            }
            commitBuilder.setAuthor(person);
            commitBuilder.setCommitter(person);
            commitBuilder.setMessage(commit.getString("message"));
            tip = inserter.insert(commitBuilder);
        }
        inserter.flush();
        if (tip != null) {
            RefUpdate update = repository.updateRef(Constants.R_HEADS + branch);
            update.setNewObjectId(tip);
            update.forceUpdate();
        }
        return tip;
    }

    /** Removes the repositories. */
    @Override
    public void close() {
        delete(root);
    }

    /** Removes a temporary folder with all it holds. */
    public static void delete(File dir) {
        try {
            FileUtils.delete(dir, FileUtils.RECURSIVE | FileUtils.SKIP_MISSING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
