package kd.dcs.dcsplat.common.model.gitfile;

/**
 * 仓库中的SQL文件
 */
public class SqlGitInfo extends GitlabFile {
}
