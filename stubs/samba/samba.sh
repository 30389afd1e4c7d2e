#!/bin/bash
# Stand-in for the router's file server: Debian's smbd sharing each top-level folder of DIR/disk
# (the router's USB disk) over SMB1 at ADDR:445 for the user admin with the router's admin
# password. All its files are under DIR; it stops only the processes it started.
#   samba.sh start DIR ADDR PASSWORD   starts smbd (DIR/disk is made if missing)
#   samba.sh shares DIR                the shares follow the folders again (config rewritten, reloaded)
#   samba.sh stop DIR                  stops smbd and the RPC server smbd started
set -e
PATH=$PATH:/usr/sbin:/sbin
here=$(cd "$(dirname "$0")" && pwd)
dir=$(mkdir -p "$2" && cd "$2" && pwd)
conf=$dir/smb.conf

write_conf() {
    sed -e "s|@DIR@|$dir|g" -e "s|@ADDR@|$(cat "$dir/addr")|g" "$here/smb.conf.in" > "$conf.new"
    for share in "$dir"/disk/*/; do
        if [ -d "$share" ]; then
            printf '[%s]\n    path = %s\n' "$(basename "$share")" "${share%/}" >> "$conf.new"
        fi
    done
    mv "$conf.new" "$conf"
}

case $1 in
start)
    mkdir -p "$dir"/disk "$dir"/private "$dir"/lock "$dir"/state "$dir"/cache "$dir"/pid "$dir"/ncalrpc
    echo "$3" > "$dir/addr"
    echo "root = admin" > "$dir/users.map"
    write_conf
    printf '%s\n%s\n' "$4" "$4" | smbpasswd -c "$conf" -s -a root > /dev/null
    # Its own process group (no --no-process-group): smbd signals its whole group when it ends.
    smbd -F -s "$conf" --debug-stdout < /dev/null > "$dir/smbd.log" 2>&1 &
    echo $! > "$dir/smbd.pid"
    for i in $(seq 100); do
        if (exec 3<> "/dev/tcp/$3/445") 2> /dev/null; then exit 0; fi
        sleep 0.1
    done
    echo "smbd did not start: $dir/smbd.log" >&2
    exit 1
    ;;
shares)
    write_conf
    # "all": the processes of this config's lock directory (smbd, its children, the RPC server).
    smbcontrol -s "$conf" all reload-config
    ;;
stop)
    # Only processes run with this config: a pid file may be stale.
    for pid in $(cat "$dir/smbd.pid" "$dir/pid/samba-dcerpcd.pid" 2> /dev/null); do
        if grep -qaF "$conf" "/proc/$pid/cmdline" 2> /dev/null; then
            kill "$pid"
            while grep -qaF "$conf" "/proc/$pid/cmdline" 2> /dev/null; do sleep 0.1; done
        fi
    done
    ;;
esac
